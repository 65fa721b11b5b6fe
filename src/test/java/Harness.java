import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's Headless host, behind the constructor's check, then
 * stops its timer so that tests drive GameTicker's ticks and the canvas's keys themselves.
 */
class Harness {

	static TestMIDlet midlet;

	static TestMIDlet start() throws Exception {
		if ( midlet == null ) {
			Headless.main( new String[] { "--appclassloader", "system", "TestLauncher" } );
			for ( int i = 0; i < 500 && ( TestMIDlet.last == null || !TestMIDlet.last.view.isShown() ); ++i ) Thread.sleep( 10 );
			midlet = TestMIDlet.last;
			midlet.timer.cancel();
			Thread.sleep( 50 );
			toMenu();
		}
		// Sound off: the host has no audio line.
		midlet.options |= 1;
		return midlet;
	}

	/** A new MIDlet in the same host, as after closing and starting it again: the record store stays. */
	static TestMIDlet restart() throws Exception {
		try {
			new TestMIDlet();
		} catch ( RuntimeException ex ) {}
		midlet = TestMIDlet.last;
		midlet.timer.cancel();
		midlet.startApp();
		for ( int i = 0; i < 500 && !midlet.view.isShown(); ++i ) Thread.sleep( 10 );
		toMenu();
		return midlet;
	}

	/** Ticks through the logo, intro and credits to the main menu. */
	static void toMenu() {
		for ( int i = 0; i < 1000 && midlet.state != 1; ++i ) tick( 1 );
	}

	static void tick( int n ) {
		for ( int i = 0; i < n; ++i ) midlet.gameTask.tick();
	}

	/** Presses and releases a key on the canvas, a tick apart. */
	static void press( int keyCode ) {
		midlet.view.keyPressed( keyCode );
		tick( 1 );
		midlet.view.keyReleased( keyCode );
		tick( 1 );
	}

	static int action( int gameAction ) {
		return midlet.view.getKeyCode( gameAction );
	}

	static void menu( int state ) {
		midlet.setState( state );
		tick( 1 );
	}

	/** Moves the menu cursor to an entry and chooses it with FIRE. */
	static void choose( int index ) {
		for ( int i = 0; i < 60 && midlet.selectedItem != index; ++i ) press( action( Canvas.DOWN ) );
		press( action( Canvas.FIRE ) );
	}

	/** Leaves a ball alone with the cue ball, and the side to play pots it into the top left pocket. */
	static void potLast( int ball ) {
		GameState g = midlet.view;
		Arrays.fill( g.on, false );
		g.place( 0, 3000, 600 );
		g.place( ball, 3500, 100 );
		g.ballOn = g.nextOn( false );
		g.aim = GameState.angleTo( 500, -500 );
		g.power = 30;
		press( '5' );
		settle();
	}

	/** Closes the message on the table with a key once it takes keys. */
	static void closeMessage() {
		tick( 12 );
		press( '5' );
	}

	/** Runs ticks until the balls stand. */
	static void settle() {
		for ( int i = 0; i < 5000 && midlet.view.moving; ++i ) tick( 1 );
	}
}
