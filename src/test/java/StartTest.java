import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsLogoIntroCreditsThenMenu() throws Exception {
		TestMIDlet m = Harness.start();
		m.setState( PoolMIDlet.STATE_LOGO );
		Harness.tick( 4 );
		assertNotNull( m.texts );
		assertEquals( "Play", m.getText( 0 ) );
		Harness.tick( 240 );
		assertEquals( PoolMIDlet.STATE_INTRO, m.state );
		Harness.tick( 10 );
		Harness.press( '5' );
		assertEquals( PoolMIDlet.STATE_CREDITS, m.state );
		Harness.tick( 241 );
		assertEquals( 1, m.state );
		assertEquals( 6, m.items.length / 4 );
	}
}
