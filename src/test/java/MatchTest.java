/*
 * Tests drive the shared MIDlet that Harness starts only once, so state carries over between tests
 * and setUp puts back the menu, the random seed and the level before each one. Most tests reach a
 * match through the menus, then either press keys and run ticks or set GameState's fields directly
 * and call endShot, respot or placeCue to check the scoring rules. Ball indices follow GameState:
 * 0 the cue ball, 1 to 15 the reds, 16 to 21 yellow to black.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {

	/**
	 * Ball 19 has value 5 and ball 21 value 7, since value(i) is i - 14 for the colours.
	 */
	static final int RED = 1, BLUE = 19, BLACK = 21;

	TestMIDlet m;
	GameState g;

	@Before
	public void setUp() throws Exception {
		m = Harness.start();
		g = m.view;
		// A fixed seed makes the computer's random aim stray the same on every run.
		GameState.random.setSeed( 7 );
		m.level = 100;
		Harness.menu( 1 );
	}

	/** Two players, one frame (entry 1) or three (entry 2). */
	void twoPlayers( int length ) {
		Harness.menu( 2 );
		Harness.choose( 0 );
		Harness.choose( length );
	}

	/** Leaves only the given balls on the table: index, x, y of each. */
	void table( int... balls ) {
		Arrays.fill( g.on, false );
		for ( int k = 0; k < balls.length; k += 3 ) g.place( balls[k], balls[k + 1], balls[k + 2] );
		// ballOn is worked out again from the balls left, so endShot judges the next shot against
		// this table.
		g.ballOn = g.nextOn( false );
	}

	@Test
	public void keysTurnTheAimSetThePowerAndShoot() {
		twoPlayers( 1 );
		int aim = g.aim, power = g.power;
		g.keyPressed( Harness.action( Canvas.RIGHT ) );
		Harness.tick( 5 );
		g.keyReleased( Harness.action( Canvas.RIGHT ) );
		assertEquals( aim + 5, g.aim );
		// One tick with no turning key sets aimDelay back to 0, so key 4 then turns one step a
		// tick: 5 - 2 = 3.
		Harness.tick( 1 );
		g.keyPressed( '4' );
		Harness.tick( 2 );
		g.keyReleased( '4' );
		assertEquals( aim + 3, g.aim );
		g.keyPressed( Harness.action( Canvas.UP ) );
		Harness.tick( 5 );
		g.keyReleased( Harness.action( Canvas.UP ) );
		assertEquals( power + 5, g.power );
		// press holds the key for one tick only, so power falls by 1: 5 - 1 = 4.
		Harness.press( '8' );
		assertEquals( power + 4, g.power );
		Harness.press( Harness.action( Canvas.FIRE ) );
		assertTrue( g.moving );
		assertTrue( g.vx[0] > 0 );
	}

	@Test
	public void tableIsDrawnWithBallsAndScores() {
		twoPlayers( 1 );
		Image screen = Image.createImage( g.width, g.height );
		g.paint( screen.getGraphics() );
		int[] pixel = new int[1];
		screen.getRGB( pixel, 0, 1, g.screenX( BLACK ), g.screenY( BLACK ), 1, 1 );
		assertEquals( GameState.COLOURS[7], pixel[0] & 0xFFFFFF );
		// A point just inside the cloth's left edge at mid height shows the cloth colour.
		screen.getRGB( pixel, 0, 1, g.ox + 4, g.height / 2, 1, 1 );
		assertEquals( 0x107A30, pixel[0] & 0xFFFFFF );
	}

	@Test
	public void twoPlayersTakeTurnsAndTheFrameGoesToTheHigherScore() {
		twoPlayers( 1 );
		assertTrue( g.inProgress );
		assertEquals( -1, g.opponent );
		// Player 1 hits nothing: a foul of 4 to player 2, who plays next.
		g.aim = 8192;
		g.power = 3;
		Harness.press( '5' );
		Harness.settle();
		assertEquals( 4, g.score[1] );
		assertEquals( 1, g.turn );
		Harness.potLast( BLACK );
		assertEquals( 11, g.score[1] );
		// The frame ends 0 to 11, and a win by side 1 is stored as a negative margin: -(11 - 0).
		assertEquals( -11, m.matchResult );
		assertFalse( g.inProgress );
		Harness.closeMessage();
		assertEquals( 1, m.state );
	}

	@Test
	public void threeFrameMatchGoesToWhoWinsTwo() {
		twoPlayers( 2 );
		assertEquals( 3, g.matchFrames );
		Harness.potLast( BLACK );
		// One frame won is not more than 3 >> 1, so the match goes on, and closing the message
		// racks the next frame.
		assertEquals( 1, g.frames[0] );
		assertTrue( g.inProgress );
		Harness.closeMessage();
		for ( int i = 0; i < 22; ++i ) assertTrue( g.on[i] );
		// The next frame's first turn is (frames[0] + frames[1]) & 1, here 1.
		assertEquals( 1, g.turn );
		assertEquals( 0, g.score[0] );
		g.turn = 0;
		Harness.potLast( BLACK );
		// With three frames the margin is counted in frames: 2 - 0.
		assertEquals( 2, m.matchResult );
		assertFalse( g.inProgress );
	}

	@Test
	public void computerOpponentsTakeTheirTurnsAndPot() {
		m.level = 1;
		for ( int e = 1; e <= 4; ++e ) {
			Harness.menu( 3 );
			Harness.choose( e );
			assertEquals( e - 1, g.opponent );
			Harness.choose( 1 );
			Harness.choose( 2 );
			assertEquals( PoolMIDlet.STATE_PLAY, m.state );
			g.turn = 1;
			table( 0, 3300, 300, RED, 3450, 150 );
			// The first tick locks the cue and plans the shot; the shot goes once think passes 40.
			Harness.tick( 1 );
			assertTrue( g.cueLocked );
			Harness.tick( 41 );
			assertTrue( g.moving );
			Harness.settle();
			assertEquals( 1, g.score[1] );
			// Potting the only red leaves no ball on, so the frame ends 0 to 1 for side 1 and
			// matchResult is -1.
			assertEquals( -1, m.matchResult );
		}
	}

	@Test
	public void winAgainstTheComputerLowersTheLevelAndOpensTheNextOpponent() {
		Harness.menu( 3 );
		Harness.choose( 2 );
		Harness.choose( 1 );
		Harness.choose( 2 );
		m.startLevel = 30;
		m.needsSave = false;
		Harness.potLast( BLACK );
		// With level 100 from setUp, the gain is (100 - 30) >> 1 = 35, so level drops from 100 to
		// 65.
		assertEquals( 65, m.level );
		assertTrue( m.needsSave );
		Harness.closeMessage();
		assertEquals( 1, m.state );
		Harness.menu( 3 );
		Harness.choose( 3 );
		assertEquals( 4, m.state );
	}

	@Test
	public void pauseResumeSaveContinueAndQuit() throws Exception {
		twoPlayers( 1 );
		g.score[1] = 9;
		g.turn = 1;
		// Key -7 maps to index 18, which animate turns into state 19.
		Harness.press( -7 );
		assertEquals( 19, m.state );
		Harness.choose( 1 );
		assertEquals( PoolMIDlet.STATE_PLAY, m.state );
		assertEquals( 9, g.score[1] );
		int[] x = g.bx.clone();
		Harness.press( -7 );
		Harness.choose( 2 );
		assertEquals( 1, m.state );
		assertEquals( 0x40, m.options & 0x40 );
		m = Harness.restart();
		g = m.view;
		Harness.menu( 2 );
		assertEquals( 125, m.items[0] );
		Harness.choose( 0 );
		assertEquals( PoolMIDlet.STATE_PLAY, m.state );
		assertArrayEquals( x, g.bx );
		assertEquals( 9, g.score[1] );
		assertEquals( 1, g.turn );
		// Closing the MIDlet during the match stores it too,
		g.score[0] = 5;
		m.destroyApp( true );
		m = Harness.restart();
		g = m.view;
		// and keeps the other options: sound stays off.
		assertEquals( 1, m.options & 1 );
		Harness.menu( 2 );
		Harness.choose( 0 );
		assertEquals( 5, g.score[0] );
		Harness.press( -7 );
		Harness.choose( 3 );
		assertEquals( 1, m.state );
		Harness.menu( 2 );
		assertEquals( 4, m.items[0] );
	}

	@Test
	public void foulsGiveTheLargerOfFourAndTheBallsValue() {
		twoPlayers( 1 );
		// For example, the third case has the red on, hits the red and pots the red and the blue
		// (5): the blue is not legal, so it is a foul worth 5.
		int[][] cases = {
			// ball on, first ball hit, values potted as bits, cue ball potted, foul
			{ 1, 0, 0, 0, 4 },
			{ 1, 7, 0, 0, 7 },
			{ 1, 1, 1 << 5 | 1 << 1, 0, 5 },
			{ 6, 6, 0, 1, 6 },
			{ 2, 3, 0, 0, 4 },
		};
		for ( int[] c : cases ) {
			// Each foul hands the turn to side 1, so turn and side 1's score are set back before
			// each case.
			g.turn = 0;
			g.score[1] = 0;
			g.ballOn = c[0];
			g.firstHit = c[1];
			g.pottedMask = c[2];
			g.cuePotted = c[3] != 0;
			g.endShot();
			assertEquals( c[4], g.score[1] );
			assertEquals( 1, g.turn );
		}
	}

	@Test
	public void ballOnIsRedThenAColourThenTheColoursInOrder() {
		twoPlayers( 1 );
		assertEquals( 1, g.ballOn );
		g.on[RED] = false;
		g.firstHit = 1;
		g.pottedMask = 1 << 1;
		g.pottedReds = 1;
		g.endShot();
		assertEquals( 0, g.ballOn );
		assertEquals( 1, g.score[0] );
		g.on[BLACK] = false;
		g.firstHit = 7;
		g.pottedMask = 1 << 7;
		// Potting the black as the colour after a red scores 1 + 7 = 8 and puts the black back on
		// its spot, as reds remain.
		g.endShot();
		assertTrue( g.on[BLACK] );
		assertEquals( 3276 << 8, g.bx[BLACK] );
		assertEquals( 1, g.ballOn );
		assertEquals( 8, g.score[0] );
		for ( int i = 1; i < 16; ++i ) g.on[i] = false;
		g.ballOn = g.nextOn( false );
		assertEquals( 2, g.ballOn );
		g.on[16] = false;
		g.firstHit = 2;
		g.pottedMask = 1 << 2;
		// With no reds left the potted yellow stays off, the green becomes the ball on and the
		// same side plays on.
		g.endShot();
		assertFalse( g.on[16] );
		assertEquals( 3, g.ballOn );
		assertEquals( 0, g.turn );
	}

	@Test
	public void respotTakesTheHighestFreeSpotAndTheCueBallGoesToTheD() {
		twoPlayers( 1 );
		table( 0, 600, 820, RED, 3276, 900 );
		g.respot( 7 );
		// The black's own spot is taken by the red, so respot goes on to the pink's spot at 2700,
		// the highest free one.
		assertEquals( 2700 << 8, g.bx[BLACK] );
		g.on[0] = false;
		g.placeCue();
		assertTrue( g.on[0] );
		assertEquals( 600 << 8, g.bx[0] );
	}

	@Test
	public void tiedFrameRespotsTheBlack() {
		twoPlayers( 1 );
		g.score[0] = 7;
		g.turn = 1;
		Harness.potLast( BLACK );
		// Both sides end on 7, so the black is respotted and the frame goes on with the black on.
		assertEquals( 7, g.score[1] );
		assertTrue( g.on[BLACK] );
		assertEquals( 7, g.ballOn );
		assertEquals( 0, g.frames[0] + g.frames[1] );
	}

	@Test
	public void storeGameAndStartGameGiveBackTheSameShot() {
		twoPlayers( 1 );
		g.power = 100;
		Harness.press( '5' );
		Harness.tick( 30 );
		g.storeGame();
		int[][] balls = { g.bx.clone(), g.by.clone(), g.vx.clone(), g.vy.clone() };
		int first = g.firstHit;
		// Racking table 0 changes the balls, so the checks after startGame show that the stored
		// shot came back.
		g.rack( 0 );
		g.startGame();
		assertArrayEquals( balls[0], g.bx );
		assertArrayEquals( balls[1], g.by );
		assertArrayEquals( balls[2], g.vx );
		assertArrayEquals( balls[3], g.vy );
		assertTrue( g.moving );
		assertEquals( first, g.firstHit );
	}
}
