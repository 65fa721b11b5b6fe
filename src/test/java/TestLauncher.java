import javax.microedition.midlet.MIDlet;

/**
 * Test-scope launcher MIDlet: builds TestMIDlet in its startApp and starts it, behind the check
 * that ends the PoolMIDlet constructor.
 */
public class TestLauncher extends MIDlet {

	protected void startApp() {
		try {
			new TestMIDlet();
		} catch ( RuntimeException ex ) {
			// The constructor's check stops it here; the instance it kept goes on.
		}
		TestMIDlet.last.startApp();
	}

	protected void pauseApp() {}

	protected void destroyApp( boolean unconditional ) {}
}
