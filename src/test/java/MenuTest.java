import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	TestMIDlet m;

	@Before
	public void setUp() throws Exception {
		m = Harness.start();
	}

	static int up() {
		return Harness.action( Canvas.UP );
	}

	static int down() {
		return Harness.action( Canvas.DOWN );
	}

	String text( int sprite ) {
		return new String( m.sprites[sprite].chars ).replace( '\u3000', ' ' );
	}

	@Test
	public void startShowsLogoIntroCreditsThenMenu() {
		m.setState( PoolMIDlet.STATE_LOGO );
		Harness.tick( 4 );
		assertEquals( "Play", m.getText( 0 ) );
		Harness.tick( 240 );
		assertEquals( PoolMIDlet.STATE_INTRO, m.state );
		Harness.tick( 10 );
		Harness.press( '5' );
		assertEquals( PoolMIDlet.STATE_CREDITS, m.state );
		Harness.tick( 241 );
		assertEquals( 1, m.state );
		assertEquals( "Exit", text( 5 ) );
	}

	@Test
	public void cursorWrapsSkipsDimmedEntriesAndChooses() {
		Harness.menu( 1 );
		assertEquals( 0, m.selectedItem );
		Harness.press( up() );
		assertEquals( 5, m.selectedItem );
		Harness.press( '8' );
		assertEquals( 0, m.selectedItem );
		Harness.press( '5' );
		assertEquals( 2, m.state );
		Harness.press( -7 );
		assertEquals( 1, m.state );
		Harness.press( -6 );
		assertEquals( 2, m.state );
		// In the pause menu of a practice, Save and quit (entry 2) is dimmed.
		m.view.playFlags = 4;
		Harness.menu( 19 );
		assertEquals( 1, m.selectedItem );
		Harness.press( down() );
		assertEquals( 3, m.selectedItem );
		Harness.press( '2' );
		assertEquals( 1, m.selectedItem );
	}

	@Test
	public void soundSettingIsSavedAndSurvivesRestart() throws Exception {
		m.options &= ~1;
		Harness.menu( 1 );
		Harness.choose( 4 );
		assertEquals( 7, m.state );
		assertEquals( "Sound: On", text( 0 ) );
		Harness.choose( 0 );
		assertEquals( 1, m.options & 1 );
		assertEquals( "Sound: Off", text( 0 ) );
		Harness.press( -7 );
		assertEquals( 1, m.state );
		m = Harness.restart();
		assertEquals( 1, m.options & 1 );
		RecordStore store = RecordStore.openRecordStore( "Snooker", false );
		assertEquals( 0x11, store.getRecord( 1 )[0] );
		store.closeRecordStore();
	}

	@Test
	public void volumeStepsByEightWithinRange() {
		Harness.menu( 7 );
		Harness.choose( 1 );
		assertEquals( 8, m.state );
		Harness.press( up() );
		m.view.volume = 250;
		Harness.press( Harness.action( Canvas.RIGHT ) );
		assertEquals( 255, m.view.volume );
		Harness.press( '4' );
		assertEquals( 247, m.view.volume );
		m.view.volume = 4;
		Harness.press( Harness.action( Canvas.LEFT ) );
		assertEquals( 0, m.view.volume );
	}

	@Test
	public void rulesHaveFourPagesWithNextAndBack() {
		Harness.menu( 7 );
		Harness.choose( 2 );
		for ( int page = 33; page < 36; ++page ) {
			assertEquals( page, m.state );
			assertTrue( text( 0 ).startsWith( "Rules " + ( page - 32 ) ) );
			Harness.choose( 1 );
		}
		assertEquals( 36, m.state );
		Harness.press( -7 );
		assertEquals( 7, m.state );
		Harness.menu( 36 );
		Harness.choose( 1 );
		assertEquals( 1, m.state );
	}

	@Test
	public void helpPagesMoveOnAfterTheirTimeOrAKey() {
		Harness.menu( 20 );
		Harness.choose( 0 );
		assertEquals( 9, m.state );
		int ticks = 0;
		while ( m.state == 9 ) {
			Harness.tick( 1 );
			++ticks;
		}
		assertEquals( 10, m.state );
		assertTrue( ticks > 100 );
		// Up held keeps the page; down held runs it out sooner.
		m.view.keyPressed( up() );
		Harness.tick( ticks * 2 );
		m.view.keyReleased( up() );
		assertEquals( 10, m.state );
		m.view.keyPressed( down() );
		Harness.tick( ticks / 4 );
		m.view.keyReleased( down() );
		assertEquals( 11, m.state );
		Harness.tick( 2 );
		Harness.press( '1' );
		assertEquals( 12, m.state );
		Harness.menu( 14 );
		Harness.tick( 2 );
		Harness.press( '1' );
		assertEquals( 1, m.state );
	}

	@Test
	public void playMenusLeadToTheirScreens() {
		m.level = 100;
		Harness.menu( 2 );
		Harness.choose( 0 );
		assertEquals( 5, m.state );
		Harness.menu( 2 );
		Harness.choose( 1 );
		assertEquals( 32, m.state );
		assertEquals( "Your level: 100", text( 0 ) );
		Harness.choose( 1 );
		assertEquals( 3, m.state );
		assertEquals( 0x8833, m.sprites[3].textColor );
		Harness.choose( 3 );
		assertEquals( 3, m.state );
		Harness.choose( 2 );
		assertEquals( 4, m.state );
		assertEquals( 1, m.view.opponent );
		Harness.choose( 2 );
		assertEquals( 21, m.state );
		assertEquals( 3, m.view.matchFrames );
		assertEquals( "Opponent's level: " + m.startLevel, text( 0 ) );
		Harness.choose( 2 );
		assertEquals( PoolMIDlet.STATE_PLAY, m.state );
		Harness.menu( 1 );
		Harness.choose( 3 );
		assertEquals( 24, m.state );
		assertEquals( 2, m.items[4 * 2 + 3] );
		Harness.choose( 1 );
		assertEquals( 25, m.state );
		assertEquals( "Lesson 1", text( 1 ) );
		Harness.menu( 1 );
		Harness.choose( 1 );
		assertEquals( 20, m.state );
		Harness.choose( 3 );
		assertEquals( 22, m.state );
		assertEquals( "Full table", text( 0 ) );
		Harness.press( -7 );
		Harness.choose( 4 );
		assertEquals( 23, m.state );
		assertEquals( "Reds only", text( 0 ) );
	}

	@Test
	public void hiddenCanvasPausesTheGameAndShowingItResumes() throws Exception {
		Harness.menu( PoolMIDlet.STATE_PLAY );
		m.display.setCurrent( new Form( "elsewhere" ) );
		for ( int i = 0; i < 500 && m.view.isShown(); ++i ) Thread.sleep( 10 );
		Harness.tick( 1 );
		assertTrue( m.paused );
		assertEquals( 19, m.state );
		m.display.setCurrent( m.view );
		for ( int i = 0; i < 500 && !m.view.isShown(); ++i ) Thread.sleep( 10 );
		Harness.tick( 1 );
		assertFalse( m.paused );
	}

	@Test
	public void exitSavesWhatIsPendingAndClosesTheMidlet() throws Exception {
		m.level = 42;
		m.needsSave = true;
		Harness.menu( 1 );
		Harness.choose( 5 );
		assertNull( MIDletBridge.getMIDletContext( m ) );
		m = Harness.restart();
		assertEquals( 42, m.level );
	}
}
