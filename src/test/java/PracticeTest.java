import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PracticeTest {

	static final int RED = 1, BLACK = 21;

	TestMIDlet m;
	GameState g;

	@Before
	public void setUp() throws Exception {
		m = Harness.start();
		g = m.view;
		Harness.menu( 1 );
	}

	String message() {
		return new String( g.message.chars ).replace( '\u3000', ' ' );
	}

	/** Chooses an entry of the Practice menu and sets its table going. */
	void practice( int entry ) {
		Harness.menu( 20 );
		Harness.choose( entry );
		assertEquals( PoolMIDlet.STATE_PLAY, m.state );
		Harness.tick( 1 );
	}

	@Test
	public void practiceCountsShotsUntilTheTableIsCleared() {
		Harness.menu( 23 );
		Harness.choose( 0 );
		practice( 1 );
		assertEquals( 4, g.playFlags );
		assertTrue( g.on[15] );
		assertFalse( g.on[BLACK] );
		g.power = 2;
		Harness.press( '5' );
		Harness.settle();
		Harness.potLast( RED );
		assertEquals( "Table cleared in 2 shots.", message() );
		Harness.closeMessage();
		assertEquals( 20, m.state );
	}

	@Test
	public void freePlayScoresTheFullTableUntilItIsCleared() {
		practice( 2 );
		assertEquals( 2, g.playFlags );
		for ( int i = 0; i < 22; ++i ) assertTrue( g.on[i] );
		g.score[0] = 10;
		Harness.potLast( BLACK );
		assertEquals( "Table cleared with 17 points.", message() );
		Harness.closeMessage();
		assertEquals( 20, m.state );
	}

	@Test
	public void layoutsArePlayedAtOnce() {
		Harness.menu( 22 );
		Harness.choose( 0 );
		Harness.tick( 1 );
		assertEquals( 4, g.playFlags );
		for ( int i = 0; i < 22; ++i ) assertTrue( g.on[i] );
		Harness.menu( 22 );
		Harness.choose( 2 );
		Harness.tick( 1 );
		assertFalse( g.on[RED] );
		assertTrue( g.on[BLACK] );
		Harness.press( -7 );
		assertEquals( 2, m.items[11] );
	}

	@Test
	public void setupChoosesWhatPracticePlays() {
		Harness.menu( 23 );
		Harness.choose( 3 );
		assertEquals( 20, m.state );
		Harness.choose( 1 );
		Harness.tick( 1 );
		assertTrue( g.on[5] );
		assertFalse( g.on[6] );
		assertTrue( g.on[BLACK] );
		assertFalse( g.on[20] );
	}

	@Test
	public void demoExplainsItselfThenTheComputerPlaysUntilAKey() {
		Harness.choose( 2 );
		assertEquals( PoolMIDlet.STATE_PLAY, m.state );
		assertEquals( 1, g.playFlags );
		assertNotNull( g.message );
		Harness.closeMessage();
		Harness.tick( 1 );
		assertTrue( g.cueLocked );
		Harness.tick( 41 );
		assertTrue( g.moving );
		Harness.press( '1' );
		assertEquals( 16, m.state );
		Harness.tick( 2 );
		Harness.press( '1' );
		assertEquals( 1, m.state );
	}

	/** Opens volume 1 of the tutorial and sets its first lesson going. */
	void firstLesson() {
		Harness.menu( 24 );
		Harness.choose( 1 );
		assertEquals( 25, m.state );
		Harness.choose( 1 );
		Harness.tick( 1 );
		assertEquals( 8, g.playFlags );
		assertEquals( "Pot the red into the top left pocket. You have 2 shots.", message() );
		Harness.closeMessage();
	}

	@Test
	public void lessonPassedSetsItsBitAndShowsItDone() {
		m.progressBits = 0;
		m.needsSave = false;
		firstLesson();
		g.aim = GameState.angleTo( 600, -600 );
		g.power = 60;
		Harness.press( '5' );
		Harness.settle();
		assertEquals( 1, m.progressBits );
		assertTrue( m.needsSave );
		assertEquals( "Well done! Lesson passed.", message() );
		Harness.closeMessage();
		assertEquals( 25, m.state );
		assertEquals( 39, m.items[4] );
	}

	@Test
	public void missedLessonSaysSoAndCanBeTriedAgain() {
		m.progressBits = 0;
		firstLesson();
		for ( int shot = 0; shot < 2; ++shot ) {
			assertNull( g.message );
			g.aim = 8192;
			g.power = 2;
			Harness.press( '5' );
			Harness.settle();
		}
		assertEquals( "Missed. Try the lesson again.", message() );
		assertEquals( 0, m.progressBits );
		Harness.closeMessage();
		assertEquals( 25, m.state );
		Harness.choose( 1 );
		Harness.tick( 1 );
		assertEquals( 0, g.shotCount );
		assertTrue( g.on[RED] );
	}

	@Test
	public void finishedVolumeOpensTheNextOne() {
		m.level = 100;
		m.progressBits = 3;
		Harness.menu( 24 );
		assertEquals( 2, m.items[2 * 4 + 3] );
		m.progressBits = 7;
		Harness.menu( 24 );
		assertEquals( 1, m.items[2 * 4 + 3] );
	}
}
