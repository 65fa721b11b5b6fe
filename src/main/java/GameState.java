import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game's canvas and the game itself: the table, the balls and their rules, the shots and the
 * computer opponent. Positions are millimetres times 256 on a 3600 x 1800 table, x running from
 * the baulk cushion to the top cushion; the table is drawn upright, baulk at the bottom.
 */
public class GameState extends Canvas implements LayoutMetrics {

	static final int W = 3600, H = 1800, R = 26;
	// Speeds are in 1/256 mm a tick; DECEL slows a rolling ball each tick.
	static final int MAX_SPEED = 48 << 8, MIN_SPEED = 4 << 8, DECEL = 32;
	// A ball whose centre crosses a cushion inside a pocket's mouth drops.
	static final int CORNER = 90 << 8, MIDDLE = 60 << 8;
	// Spots of yellow (2) to black (7).
	static final int[] SPOT_X = { 740, 740, 740, 1800, 2700, 3276 };
	static final int[] SPOT_Y = { 1190, 610, 900, 900, 900, 900 };
	static final int[] COLOURS = { 0xFFFFFF, 0xD01010, 0xF0E020, 0x10A040, 0x8B4513, 0x2040E0, 0xFF90C0, 0x101010 };
	// Sines of 16384 steps of a turn, times 16384.
	static final int[] SIN = new int[16384];
	static final Random random = new Random();
	/**
	 * The tables that rack() sets: shots allowed (0 for no limit), the cue ball's x and y, then
	 * balls: -n racks n reds in the triangle, 8 puts the six colours on their spots, and a value
	 * 1 to 7 is followed by its ball's x and y. Entry 0 is the full table, 1 to 4 the practice
	 * layouts and 5 to 16 the tutorial's lessons.
	 */
	static final int[][] TABLES = {
		{ 0, 600, 820, -15, 8 },
		{ 0, 600, 820, -15 },
		{ 0, 600, 820, 8 },
		{ 0, 600, 820, -6, 8 },
		{ 0, 600, 820, 1, 2000, 900, 1, 2300, 900, 1, 2600, 900, 1, 3000, 700, 1, 3000, 1100, 7, 3276, 900 },
		{ 2, 2400, 1200, 1, 3000, 600 },
		{ 3, 2500, 900, 1, 3200, 1500 },
		{ 3, 2000, 1600, 1, 3300, 300 },
		{ 4, 2800, 900, 1, 3300, 1400, 7, 3276, 900 },
		{ 6, 2400, 900, 1, 3000, 400, 5, 1800, 900, 6, 2700, 900 },
		{ 6, 600, 820, 2, 740, 1190, 3, 740, 610, 4, 740, 900 },
		{ 3, 2200, 28, 1, 2800, 28 },
		{ 3, 1800, 1200, 1, 1800, 300 },
		{ 4, 1800, 900, 1, 3300, 150, 1, 300, 1650 },
		{ 5, 2000, 700, 5, 1800, 900, 6, 2700, 900, 7, 3276, 900 },
		{ 12, 600, 820, 8 },
		{ 10, 2400, 900, 1, 3000, 500, 1, 3000, 1300, 7, 3276, 900 },
	};

	static {
		for ( int i = 0; i < 16384; ++i ) SIN[i] = ( int ) Math.floor( Math.sin( i * Math.PI / 8192 ) * 16384 + 0.5 );
	}

	PoolMIDlet midlet;

	public int width, height;

	public Image portraits;

	public Image spareBuffer;

	/** The table drawn without balls, made again when it is dropped. */
	public Image tableImage;

	/** The balls' images: cue ball, red, then yellow to black. */
	public Image[] ballImages = new Image[8];

	public boolean modesOpened;

	public int resumeFlags;

	/** 0 a match; 1 the demo, 2 free play, 4 practice, 8 a lesson. */
	public int playFlags;

	public MessageView message;

	public int messageTimer;

	public boolean inProgress;

	/** -1 for two players, else the computer opponent, 0 to 3. */
	public int opponent = -1;

	/** The match's length in frames. */
	public int matchFrames = 1;

	public boolean cueLocked;

	/** Ticks that a turning key has been held; turning speeds up with it. */
	public int aimDelay;

	public int nextState = -1;

	public int pendingAction;

	public int shotCount;

	public int volume = 160;

	// The balls: 0 the cue ball, 1 to 15 the reds, 16 to 21 yellow to black.
	int[] bx = new int[22], by = new int[22], vx = new int[22], vy = new int[22];
	boolean[] on = new boolean[22];

	int[] score = new int[2], frames = new int[2];
	int turn;
	/** The ball on: 1 a red, 0 any colour, 2 to 7 that colour, 8 none left. */
	int ballOn;
	int aim, power = 50;
	boolean moving;
	// What the shot in play has done: the value of the first ball hit, the values potted as bits.
	int firstHit, pottedMask, pottedReds;
	boolean cuePotted;
	int foul, think, afterMessage = -1;
	/** The table that the next play racks, the one Setup chose, and the one in play. */
	int layout, option, table = -1;
	int reach;
	// Where the cloth is drawn, and its scale in pixels per 1024 mm.
	int ox, oy, scale, radius;

	public GameState( PoolMIDlet midlet ) {
		this.midlet = midlet;
		setFullScreenMode( true );
		width = getWidth();
		height = getHeight();
		// The portraits, 2 x 2 cells of 60 x 60: a blank placeholder.
		portraits = Image.createImage( 120, 120 );
		midlet.messageMargin = 60;
	}

	public static int randomInt( int n ) {
		return random.nextInt( n );
	}

	public static void delay( int ms ) {
		try {
			Thread.sleep( ms );
		} catch ( InterruptedException ex ) {}
	}

	public void refresh() {
		repaint();
		serviceRepaints();
	}

	protected void keyPressed( int keyCode ) {
		int i = keyIndex( keyCode );
		if ( i >= 0 ) midlet.pressedKeys[i] = true;
	}

	protected void keyReleased( int keyCode ) {
		int i = keyIndex( keyCode );
		if ( i >= 0 ) midlet.pressedKeys[i] = false;
	}

	int keyIndex( int keyCode ) {
		if ( keyCode >= '0' && keyCode <= '9' ) return keyCode - '0';
		if ( keyCode == '*' ) return 10;
		if ( keyCode == '#' ) return 11;
		if ( keyCode == -6 ) return 17;
		if ( keyCode == -7 ) return 18;
		try {
			switch ( getGameAction( keyCode ) ) {
			case UP: return 12;
			case DOWN: return 13;
			case LEFT: return 14;
			case RIGHT: return 15;
			case FIRE: return 16;
			}
		} catch ( IllegalArgumentException ex ) {}
		return -1;
	}

	public void pause() {
		aimDelay = 0;
	}

	/** Readies a game for setState(STATE_PLAY): the demo when pendingAction is 1, else a match. */
	public void prepare() {
		playFlags = pendingAction == 1 ? 1 : 0;
		message = null;
		afterMessage = -1;
		rack( -1 );
	}

	/** Clears what a shot in hand needs; the table stays. */
	public void reset() {
		aimDelay = 0;
		think = 0;
	}

	public void clearSelection() {
		aim = 0;
		power = 50;
	}

	public void setLayout( int n ) {
		layout = n;
	}

	public void selectOption( int k ) {
		option = k;
		layout = k;
	}

	/** Racks a fresh match. */
	public void begin() {
		frames[0] = frames[1] = 0;
		rackFrame();
		inProgress = true;
	}

	void rackFrame() {
		score[0] = score[1] = 0;
		rack( -1 );
		turn = ( frames[0] + frames[1] ) & 1;
	}

	/** Sets a table going for the one player (0), the demo (11) or practice (12). */
	void start( int what ) {
		playFlags = what == 11 ? 1 : what == 12 ? 4 : pendingAction == 2 ? 8 : 2;
		if ( playFlags < 4 ) layout = -1;
		score[0] = score[1] = 0;
		shotCount = 0;
		inProgress = false;
		rack( layout );
		layout = option;
		// A lesson (table 16 to 27) first says what to do: texts 130 to 141.
		if ( playFlags == 8 ) say( 114 + table, null, -1 );
	}

	void rack( int n ) {
		table = n;
		int[] t = TABLES[n < 16 ? n + 1 : n - 11];
		for ( int i = 0; i < 22; ++i ) on[i] = false;
		place( 0, t[1], t[2] );
		int red = 1;
		for ( int i = 3; i < t.length; ) {
			int v = t[i++];
			if ( v < 0 ) {
				// Row r of the triangle holds r + 1 reds, its apex just behind the pink.
				for ( int n2 = 0, r = 0, c = 0; n2 < -v; ++n2, ++c ) {
					if ( c > r ) { ++r; c = 0; }
					place( red++, 2756 + r * 46, 900 + ( 2 * c - r ) * 27 );
				}
			} else if ( v == 8 ) {
				for ( int c = 2; c < 8; ++c ) place( c + 14, SPOT_X[c - 2], SPOT_Y[c - 2] );
			} else {
				place( v == 1 ? red++ : v + 14, t[i], t[i + 1] );
				i += 2;
			}
		}
		turn = 0;
		ballOn = nextOn( false );
		moving = false;
		foul = 0;
		message = null;
		reset();
		clearSelection();
	}

	void place( int i, int x, int y ) {
		bx[i] = x << 8;
		by[i] = y << 8;
		vx[i] = vy[i] = 0;
		on[i] = true;
	}

	static int value( int i ) {
		return i == 0 ? 0 : i < 16 ? 1 : i - 14;
	}

	/** The ball on next: any colour after a red, then a red while reds remain, then the lowest colour. */
	int nextOn( boolean afterRed ) {
		int reds = 0, lowest = 8;
		for ( int i = 21; i > 0; --i ) {
			if ( on[i] ) {
				if ( i < 16 ) ++reds; else lowest = i - 14;
			}
		}
		if ( afterRed && lowest < 8 ) return 0;
		return reds > 0 ? 1 : lowest;
	}

	boolean isOn( int v ) {
		return ballOn == 1 ? v == 1 : ballOn == 0 ? v >= 2 : v == ballOn;
	}

	boolean free( int x, int y ) {
		for ( int i = 0; i < 22; ++i ) {
			int dx = ( bx[i] >> 8 ) - x, dy = ( by[i] >> 8 ) - y;
			if ( on[i] && dx * dx + dy * dy < 4 * R * R ) return false;
		}
		return true;
	}

	/** Puts a colour back on its spot, else on the highest free spot, else above its own spot. */
	void respot( int v ) {
		for ( int n = 0; n < 7; ++n ) {
			int s = ( n == 0 ? v : 8 - n ) - 2;
			if ( free( SPOT_X[s], SPOT_Y[s] ) ) {
				place( v + 14, SPOT_X[s], SPOT_Y[s] );
				return;
			}
		}
		int x = SPOT_X[v - 2];
		while ( !free( x, SPOT_Y[v - 2] ) && x < W - R ) x += 4;
		place( v + 14, x, SPOT_Y[v - 2] );
	}

	/** Puts the cue ball back in the D. */
	void placeCue() {
		int y = 820;
		for ( int n = 0; n < 8 && !free( 600, y ); ++n ) y = 900 + ( ( n & 1 ) == 0 ? 1 : -1 ) * ( 80 + 30 * n );
		place( 0, 600, y );
	}

	static int speed( int power ) {
		return MIN_SPEED + power * ( MAX_SPEED - MIN_SPEED ) / 100;
	}

	void shoot( int angle, int speed ) {
		vx[0] = SIN[( angle + 4096 ) & 16383] * speed >> 14;
		vy[0] = SIN[angle & 16383] * speed >> 14;
		moving = true;
		firstHit = pottedMask = pottedReds = 0;
		cuePotted = false;
		foul = 0;
		++shotCount;
	}

	public void animate() {
		boolean[] keys = midlet.pressedKeys;
		if ( message != null ) {
			int key = midlet.takePressedIndex();
			// The demo's message also closes by itself after about five seconds.
			if ( --messageTimer >= 0 || key == -1 && ( ( playFlags & 1 ) == 0 || messageTimer > -400 ) ) return;
			message = null;
			if ( afterMessage == -2 ) rackFrame();
			else if ( afterMessage >= 0 ) {
				midlet.drawTable();
				midlet.setState( afterMessage );
				return;
			}
		}
		if ( nextState != -1 ) {
			start( nextState );
			nextState = -1;
			return;
		}
		if ( ( playFlags & 1 ) != 0 && midlet.takePressedIndex() != -1 ) {
			midlet.drawTable();
			midlet.setState( 16 );
			return;
		}
		if ( keys[18] ) {
			midlet.drawTable();
			midlet.setState( 19 );
			return;
		}
		if ( moving ) {
			roll();
			return;
		}
		cueLocked = ( playFlags & 1 ) != 0 || playFlags == 0 && opponent >= 0 && turn == 1;
		if ( cueLocked ) {
			// The computer aims, shows its aim for a moment, then shoots.
			if ( think == 0 ) plan();
			if ( ++think > 40 ) shoot( aim, speed( power ) );
			return;
		}
		int turning = ( keys[6] || keys[15] ? 1 : 0 ) - ( keys[4] || keys[14] ? 1 : 0 );
		if ( turning != 0 ) {
			aim = ( aim + turning * ( 1 + ( aimDelay * aimDelay >> 5 ) ) ) & 16383;
			if ( aimDelay < 64 ) ++aimDelay;
		} else aimDelay = 0;
		if ( ( keys[2] || keys[12] ) && power < 100 ) ++power;
		if ( ( keys[8] || keys[13] ) && power > 1 ) --power;
		if ( keys[5] || keys[16] ) {
			keys[5] = keys[16] = false;
			shoot( aim, speed( power ) );
		}
	}

	/** One tick of the balls: four steps of movement, cushions, pockets and collisions, then the cloth's drag. */
	void roll() {
		for ( int step = 0; step < 4; ++step ) {
			for ( int i = 0; i < 22; ++i ) {
				if ( on[i] ) {
					// A quarter of the speed a step, the remainders kept so that four steps make it whole.
					bx[i] += ( vx[i] * ( step + 1 ) >> 2 ) - ( vx[i] * step >> 2 );
					by[i] += ( vy[i] * ( step + 1 ) >> 2 ) - ( vy[i] * step >> 2 );
					cushion( i );
				}
			}
			for ( int i = 0; i < 22; ++i ) {
				for ( int j = i + 1; j < 22; ++j ) {
					if ( on[i] && on[j] ) collide( i, j );
				}
			}
		}
		boolean still = true;
		for ( int i = 0; i < 22; ++i ) {
			int s = isqrt( vx[i] * vx[i] + vy[i] * vy[i] );
			if ( s <= DECEL ) vx[i] = vy[i] = 0;
			else {
				// Both parts shrink by the same factor, rounded to the nearest, so the ball keeps its line.
				vx[i] = ( int ) ( ( ( long ) vx[i] * ( s - DECEL ) * 2 + ( vx[i] < 0 ? -s : s ) ) / ( 2L * s ) );
				vy[i] = ( int ) ( ( ( long ) vy[i] * ( s - DECEL ) * 2 + ( vy[i] < 0 ? -s : s ) ) / ( 2L * s ) );
				still = false;
			}
		}
		if ( still ) endShot();
	}

	void cushion( int i ) {
		int r = R << 8, w = W << 8, h = H << 8, x = bx[i], y = by[i];
		if ( ( x < CORNER || x > w - CORNER ) && ( y < CORNER || y > h - CORNER )
				|| ( y < r || y > h - r ) && Math.abs( x - ( w >> 1 ) ) < MIDDLE ) {
			if ( x < 0 || x > w || y < 0 || y > h ) pot( i );
			return;
		}
		if ( x < r || x > w - r ) {
			bx[i] = 2 * ( x < r ? r : w - r ) - x;
			vx[i] = -vx[i] * 3 >> 2;
		}
		if ( y < r || y > h - r ) {
			by[i] = 2 * ( y < r ? r : h - r ) - y;
			vy[i] = -vy[i] * 3 >> 2;
		}
	}

	void pot( int i ) {
		on[i] = false;
		vx[i] = vy[i] = 0;
		if ( i == 0 ) cuePotted = true;
		else {
			pottedMask |= 1 << value( i );
			if ( i < 16 ) ++pottedReds;
		}
		tone( 84 );
	}

	void collide( int i, int j ) {
		int d2r = R << 9, dx = bx[j] - bx[i], dy = by[j] - by[i];
		if ( dx >= d2r || dx <= -d2r || dy >= d2r || dy <= -d2r || dx * dx + dy * dy >= d2r * d2r ) return;
		// The balls overlap: step both back to the moment they touched (back, in 1/256 of a step),
		// trade the speed along the line of centres, then step them on again.
		long ux = vx[j] - vx[i] >> 2, uy = vy[j] - vy[i] >> 2, pu = dx * ux + dy * uy, uu = ux * ux + uy * uy;
		int back = pu >= 0 ? 0 : ( int ) Math.min( 512, ( pu + isqrt( pu * pu - uu * ( dx * dx + dy * dy - d2r * d2r ) ) << 8 ) / uu );
		move( i, -back );
		move( j, -back );
		dx = bx[j] - bx[i];
		dy = by[j] - by[i];
		int d = Math.max( 1, isqrt( dx * dx + dy * dy ) );
		int vn = ( ( vx[i] - vx[j] ) * dx + ( vy[i] - vy[j] ) * dy ) / d;
		if ( vn > 0 ) {
			vn -= vn >> 6;
			int px = vn * dx / d, py = vn * dy / d;
			vx[i] -= px;
			vy[i] -= py;
			vx[j] += px;
			vy[j] += py;
			if ( i == 0 && firstHit == 0 ) firstHit = value( j );
			tone( 72 );
		}
		move( i, back );
		move( j, back );
		// Balls still pressed together are parted along the line of centres.
		if ( d < d2r ) {
			int push = ( d2r - d >> 1 ) + 1, px = push * dx / d, py = push * dy / d;
			bx[i] -= px;
			by[i] -= py;
			bx[j] += px;
			by[j] += py;
		}
	}

	/** Moves a ball by its speed for part of a step, in 1/256 of a step. */
	void move( int i, int part ) {
		bx[i] += ( vx[i] >> 2 ) * part >> 8;
		by[i] += ( vy[i] >> 2 ) * part >> 8;
	}

	static int isqrt( long n ) {
		if ( n <= 0 ) return 0;
		long x = n, y = ( n >> 1 ) + 1;
		while ( y < x ) {
			x = y;
			y = ( x + n / x ) >> 1;
		}
		return ( int ) x;
	}

	/** Scores the shot once the balls stand: fouls, pots, respots and whose turn is next. */
	void endShot() {
		moving = false;
		think = 0;
		int hit = firstHit;
		boolean hitOn = hit > 0 && isOn( hit );
		int legal = ballOn == 1 ? 2 : ballOn == 0 ? ( hit >= 2 ? 1 << hit : 0 ) : 1 << ballOn;
		boolean fouled = cuePotted || !hitOn || ( pottedMask & ~legal ) != 0;
		if ( fouled ) {
			// The larger of 4 and the value of the ball on, the ball hit or a ball potted.
			foul = 4;
			for ( int v = 5; v < 8; ++v ) {
				if ( v == ballOn || v == hit || ( pottedMask & 1 << v ) != 0 ) foul = v;
			}
			score[1 - turn] += foul;
		} else if ( pottedMask != 0 ) {
			score[turn] += ballOn == 1 ? pottedReds : ballOn == 0 ? hit : ballOn;
		}
		// Colours potted while reds remain, after the last red or in a foul go back on their spots.
		for ( int v = 2; v < 8; ++v ) {
			if ( ( pottedMask & 1 << v ) != 0 && ( ballOn < 2 || fouled ) ) respot( v );
		}
		if ( cuePotted ) placeCue();
		boolean again = !fouled && pottedMask != 0;
		ballOn = nextOn( again && ballOn == 1 );
		if ( !again && ( playFlags & ~1 ) == 0 ) turn = 1 - turn;
		if ( playFlags == 8 ) {
			int k = table - 16;
			if ( ballOn == 8 ) {
				midlet.progressBits |= 1 << k;
				midlet.needsSave = true;
				say( 142, null, 25 + k / 3 );
			} else if ( shotCount >= TABLES[k + 5][0] ) say( 143, null, 25 + k / 3 );
		} else if ( ballOn == 8 ) frameOver();
	}

	void frameOver() {
		int w = score[0] >= score[1] ? 0 : 1;
		if ( playFlags == 4 ) say( 144, String.valueOf( shotCount ).toCharArray(), 20 );
		else if ( playFlags == 2 ) say( 145, String.valueOf( score[0] ).toCharArray(), 20 );
		else if ( playFlags == 1 ) {
			midlet.drawTable();
			midlet.setState( 16 );
		} else if ( score[0] == score[1] ) {
			// A tie: the black goes back on its spot and the frame goes on.
			respot( 7 );
			ballOn = 7;
		} else if ( ++frames[w] > matchFrames >> 1 ) {
			int margin = matchFrames == 1 ? score[w] - score[1 - w] : frames[w] - frames[1 - w];
			midlet.matchResult = w == 0 ? margin : -margin;
			inProgress = false;
			if ( w == 0 && opponent >= 0 ) {
				int gain = ( midlet.level - midlet.startLevel ) >> 1;
				if ( gain > 0 ) midlet.level = Math.max( 1, midlet.level - gain );
				midlet.needsSave = true;
			}
			say( w == 0 ? 178 : 179, null, 1 );
		} else say( 146, name( w ).toCharArray(), -2 );
	}

	/** Shows a text with its portrait; afterMessage is the state to go to once it is closed, -2 the next frame, -1 play on. */
	void say( int id, char[] value, int next ) {
		message = new MessageView( midlet, false );
		int w = width - messageX() - midlet.messageMargin, face = opponent >= 0 && playFlags == 0 ? opponent : 3;
		if ( value == null ) message.setFormattedById( id, w, face, -1 );
		else message.showMessage( new String( midlet.getTextChars( id, value ) ), w, face, -1 );
		messageTimer = 12;
		afterMessage = next;
	}

	/**
	 * Where a message with its portrait starts: width above 160 gives 0 and below 120 gives -13.
	 * In between it is -(160 - width) / 3, so width 130 gives -10.
	 */
	int messageX() {
		return width > 160 ? 0 : -( width < 120 ? 13 : ( 160 - width ) / 3 );
	}

	String name( int side ) {
		return side == 1 && opponent >= 0 && playFlags == 0 ? midlet.getText( 43 + opponent ) : midlet.playerNames[side];
	}

	/** The first ball that the cue ball meets along an angle, or -1; reach is how far it rolls to meet it. */
	int trace( int angle ) {
		int c = SIN[( angle + 4096 ) & 16383], s = SIN[angle & 16383], x = bx[0] >> 8, y = by[0] >> 8;
		reach = 9999;
		if ( c != 0 ) reach = ( ( c > 0 ? W - R - x : R - x ) << 14 ) / c;
		if ( s != 0 ) reach = Math.min( reach, ( ( s > 0 ? H - R - y : R - y ) << 14 ) / s );
		int hit = -1;
		for ( int i = 1; i < 22; ++i ) {
			int rx = ( bx[i] >> 8 ) - x, ry = ( by[i] >> 8 ) - y;
			int along = rx * c + ry * s >> 14, across = ry * c - rx * s >> 14;
			if ( on[i] && along > 0 && across < 2 * R && across > -2 * R ) {
				int d = along - isqrt( 4 * R * R - across * across );
				if ( d < reach ) {
					reach = d;
					hit = i;
				}
			}
		}
		return hit;
	}

	/** The angle of a direction: the one ahead of it that it strays least from sideways. */
	static int angleTo( int dx, int dy ) {
		int best = 0;
		long least = Long.MAX_VALUE;
		for ( int a = 0; a < 16384; ++a ) {
			long c = SIN[( a + 4096 ) & 16383], s = SIN[a], side = Math.abs( c * dy - s * dx );
			if ( c * dx + s * dy > 0 && side < least ) {
				least = side;
				best = a;
			}
		}
		return best;
	}

	/** Whether a ball other than i and the cue ball lies on the way from (x, y) to (px, py). */
	boolean blocked( int i, int x, int y, int px, int py ) {
		int dx = px - x, dy = py - y, l = isqrt( dx * dx + dy * dy );
		for ( int j = 1; j < 22; ++j ) {
			int rx = ( bx[j] >> 8 ) - x, ry = ( by[j] >> 8 ) - y;
			int along = ( rx * dx + ry * dy ) / l, across = ( rx * dy - ry * dx ) / l;
			if ( on[j] && j != i && along > 0 && along < l && Math.abs( across ) < 2 * R ) return true;
		}
		return false;
	}

	/**
	 * The computer's shot: the easiest pot of a ball on into a pocket with a clear way, else a
	 * plain hit on the nearest ball on. Its aim strays more the higher startLevel is.
	 */
	void plan() {
		int best = Integer.MIN_VALUE, cx = bx[0] >> 8, cy = by[0] >> 8;
		for ( int i = 1; i < 22; ++i ) {
			if ( !on[i] || !isOn( value( i ) ) ) continue;
			int x = bx[i] >> 8, y = by[i] >> 8, ax = x - cx, ay = y - cy, m = isqrt( ax * ax + ay * ay );
			int a = angleTo( ax, ay );
			if ( trace( a ) == i && best < -100000 - m ) {
				best = -100000 - m;
				aim = a;
				power = isqrt( 2 * DECEL * ( m + 800 << 8 ) );
			}
			for ( int p = 0; p < 6; ++p ) {
				int dx = ( p >> 1 ) * ( W / 2 ) - x, dy = ( p & 1 ) * H - y, l = isqrt( dx * dx + dy * dy );
				// Aim at the ghost ball, the place where the cue ball touches the ball to send it to
				// the pocket, in 1/256 mm; cos is the cosine of the cut, times 1024.
				ax = bx[i] - ( dx * 2 * R << 8 ) / l - bx[0];
				ay = by[i] - ( dy * 2 * R << 8 ) / l - by[0];
				m = isqrt( ( long ) ax * ax + ( long ) ay * ay ) >> 8;
				int cos = ( int ) ( ( ( long ) ax * dx + ( long ) ay * dy ) * 4 / ( ( long ) m * l + 1 ) );
				if ( cos < 300 || p >> 1 == 1 && Math.abs( dx ) > Math.abs( dy ) ) continue;
				a = angleTo( ax, ay );
				if ( trace( a ) != i || blocked( i, x, y, x + dx, y + dy ) || cos - ( l + m ) / 8 <= best ) continue;
				best = cos - ( l + m ) / 8;
				aim = a;
				int ball = isqrt( 2 * DECEL * ( l + 300 << 8 ) ) * 1024 / cos;
				power = isqrt( ball * ball + 2 * DECEL * ( m << 8 ) ) * 5 / 4;
			}
		}
		int stray = ( playFlags & 1 ) != 0 ? 16 : midlet.startLevel;
		aim = ( aim + randomInt( 2 * stray + 1 ) - stray ) & 16383;
		power = Math.min( 100, Math.max( 1, ( power - MIN_SPEED ) * 100 / ( MAX_SPEED - MIN_SPEED ) ) );
	}

	/** Writes the match into midlet.scoreTable: the balls, scores, frames, turn, opponent and shot. */
	public void storeGame() {
		if ( midlet.scoreTable == null ) midlet.scoreTable = new int[352];
		int[] t = midlet.scoreTable;
		for ( int i = 0; i < 22; ++i ) {
			t[i] = on[i] ? bx[i] : -1;
			t[22 + i] = by[i];
			t[44 + i] = vx[i];
			t[66 + i] = vy[i];
		}
		int[] rest = { score[0], score[1], frames[0], frames[1], turn, opponent, midlet.startLevel, matchFrames,
				ballOn, moving ? 1 : 0, firstHit, pottedMask, pottedReds, cuePotted ? 1 : 0, aim, power };
		System.arraycopy( rest, 0, t, 88, rest.length );
	}

	/** Restores the match that storeGame wrote. */
	public void startGame() {
		int[] t = midlet.scoreTable;
		for ( int i = 0; i < 22; ++i ) {
			on[i] = t[i] != -1;
			bx[i] = t[i];
			by[i] = t[22 + i];
			vx[i] = t[44 + i];
			vy[i] = t[66 + i];
		}
		score[0] = t[88];
		score[1] = t[89];
		frames[0] = t[90];
		frames[1] = t[91];
		turn = t[92];
		opponent = t[93];
		midlet.startLevel = t[94];
		matchFrames = t[95];
		ballOn = t[96];
		moving = t[97] != 0;
		firstHit = t[98];
		pottedMask = t[99];
		pottedReds = t[100];
		cuePotted = t[101] != 0;
		aim = t[102];
		power = t[103];
		playFlags = 0;
		inProgress = true;
		nextState = -1;
		table = -1;
		message = null;
		foul = 0;
	}

	void tone( int note ) {
		if ( ( midlet.options & 1 ) == 0 ) {
			try {
				Manager.playTone( note, 40, volume * 100 / 255 );
			} catch ( Exception ex ) {}
		}
	}

	int screenX( int i ) {
		return ox + ( ( by[i] >> 8 ) * scale >> 10 );
	}

	int screenY( int i ) {
		return oy + ( ( W - ( bx[i] >> 8 ) ) * scale >> 10 );
	}

	Image ball( int c ) {
		if ( ballImages[c] == null ) {
			int d = 2 * radius + 1;
			int[] argb = new int[d * d];
			for ( int p = 0; p < argb.length; ++p ) {
				int px = p % d - radius, py = p / d - radius;
				if ( px * px + py * py <= radius * radius + radius ) argb[p] = 0xFF000000 | COLOURS[c];
			}
			ballImages[c] = Image.createRGBImage( argb, d, d, true );
		}
		return ballImages[c];
	}

	protected void paint( Graphics g ) {
		if ( !midlet.painting ) {
			midlet.paintFrame( g );
			return;
		}
		int line = midlet.font.getHeight() + 2;
		if ( tableImage == null ) {
			// The cloth fills what is left under the score line and beside the power bar.
			scale = Math.min( ( width - 22 << 10 ) / H, ( height - line - 12 << 10 ) / W );
			int tw = H * scale >> 10, th = W * scale >> 10, pr = Math.max( 3, 60 * scale >> 10 );
			ox = ( width - 10 - tw ) >> 1;
			oy = line + 6 + ( ( height - line - 12 - th ) >> 1 );
			radius = Math.max( 2, R * scale >> 10 );
			tableImage = Image.createImage( width, height );
			Graphics b = tableImage.getGraphics();
			b.setColor( 0x202020 );
			b.fillRect( 0, 0, width, height );
			b.setColor( 0x5A3210 );
			b.fillRect( ox - 6, oy - 6, tw + 12, th + 12 );
			b.setColor( 0x107A30 );
			b.fillRect( ox, oy, tw, th );
			b.setColor( 0x0B5E24 );
			b.drawRect( ox, oy, tw - 1, th - 1 );
			int baulk = oy + ( ( W - 740 ) * scale >> 10 ), d = 290 * scale >> 10;
			b.setColor( 0xA0D0A0 );
			b.drawLine( ox, baulk, ox + tw - 1, baulk );
			b.drawArc( ox + ( tw >> 1 ) - d, baulk - d, 2 * d, 2 * d, 180, 180 );
			b.setColor( 0 );
			for ( int p = 0; p < 6; ++p ) b.fillArc( ox + ( p & 1 ) * tw - pr, oy + ( p >> 1 ) * th / 2 - pr, 2 * pr, 2 * pr, 0, 360 );
		}
		g.drawImage( tableImage, 0, 0, Graphics.LEFT | Graphics.TOP );
		for ( int i = 21; i >= 0; --i ) {
			if ( on[i] ) g.drawImage( ball( value( i ) ), screenX( i ) - radius, screenY( i ) - radius, Graphics.LEFT | Graphics.TOP );
		}
		if ( !moving && on[0] && message == null ) {
			trace( aim );
			int x = bx[0] >> 8, y = by[0] >> 8, ex = ox + ( ( y + ( reach * SIN[aim] >> 14 ) ) * scale >> 10 );
			int ey = oy + ( ( W - x - ( reach * SIN[( aim + 4096 ) & 16383] >> 14 ) ) * scale >> 10 );
			g.setColor( 0xE0E0E0 );
			g.drawLine( screenX( 0 ), screenY( 0 ), ex, ey );
			g.drawArc( ex - radius, ey - radius, 2 * radius, 2 * radius, 0, 360 );
		}
		int bar = ( height - line - 12 ) * Math.min( power, 100 ) / 100;
		g.setColor( 0x404040 );
		g.fillRect( width - 8, line + 6, 5, height - line - 12 );
		g.setColor( 0xE05020 );
		g.fillRect( width - 8, height - 6 - bar, 5, bar );
		g.setFont( midlet.font );
		for ( int side = 0; side < 2; ++side ) {
			String s = ( playFlags & 14 ) != 0 && side == 1 ? midlet.getText( 148 ) + " " + shotCount
					: name( side ) + " " + score[side] + ( matchFrames > 1 && playFlags == 0 ? " (" + frames[side] + ")" : "" );
			g.setColor( side == turn ? 0xFFE060 : 0xA0A0A0 );
			g.drawString( s, side == 0 ? 2 : width - 2, 1, Graphics.TOP | ( side == 0 ? Graphics.LEFT : Graphics.RIGHT ) );
		}
		if ( foul > 0 ) {
			g.setColor( 0xFF4040 );
			g.drawString( midlet.getText( 147 ) + " " + foul, width >> 1, line, Graphics.TOP | Graphics.HCENTER );
		} else if ( ballOn < 8 ) {
			g.setColor( ballOn == 0 ? 0xFFFFFF : COLOURS[ballOn] );
			g.fillArc( ( width >> 1 ) - 3, ( line >> 1 ) - 3, 6, 6, 0, 360 );
		}
		if ( message != null ) message.paint( g, messageX(), height - 2 );
	}
}
