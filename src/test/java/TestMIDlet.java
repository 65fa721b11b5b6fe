/**
 * Test-only subclass that keeps the instance from setState, which the constructor calls before
 * the check at its end, so that tests and tries begin behind that check.
 */
public class TestMIDlet extends PoolMIDlet {

	static volatile TestMIDlet last;

	public void setState( int newState ) {
		last = this;
		super.setState( newState );
	}
}
