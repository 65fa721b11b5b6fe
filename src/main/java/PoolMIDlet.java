import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PoolMIDlet extends MIDlet implements LayoutMetrics {

	public void setState(int newState) {
		// Leaving the credits frees the splash and redraws the menu backdrop it replaced.
		if (state == STATE_CREDITS) {
			 splash = null;
			 drawTable();
		}
		// Sprite icons are released and collected before the new screen allocates.
		for ( int i = 0; i < sprites.length; ++i ) sprites[i].icon = null;
		System.gc();
		if ( newState != state ) {
			// Keys pressed for the old screen are dropped so they don't act on the new one.
			takePressedIndex();
			gameTask.phaseTicks = 0;
		}
		gameTask.lastTickTime = 0;
		// State -1 makes paintFrame draw nothing while items and sprites are rebuilt. The real
		// state is set only at the end.
		state = -1;
		// A pending save is flushed only on entering state 1 or STATE_PLAY.
		if ( needsSave && ( newState == 1 || newState == STATE_PLAY ) ) { saveRecord(); needsSave = false; }

		switch (newState) {
		case 1:
			items = readIntArray( 17792, 96 );
			layoutMenu();
		break;
		case 2:
			items = readIntArray( 17888, 48 );
			if ( ( options & 64 ) != 0 ) {
				items = new int[16];
				items[0] = 125;
				items[1] = -1;
				items[2] = 0;
				items[3] = 1;

				items[4] = 4;
				items[5] = 5;
				items[6] = 0;
				items[7] = 1;

				items[8] = 5;
				items[9] = 32;
				items[10] = 0;
				items[11] = 1;

				items[12] = 6;
				items[13] = 1;
				items[14] = 0;
				items[15] = 1;
			}
			layoutMenu();
			break;

		case 3:

			view.modesOpened = true;  
			items = readIntArray( 18192, 96 );

			layoutMenu();
			// Level 100 gives 1 + 33 / 33 = 2, so entry 3 is dimmed. Level 67 gives 3, and level 1
			// gives 5, so none are dimmed.
			int selectable = 1 + ( 100 - level + 33 ) / 33;
			for ( int i = 3; i > selectable; --i ) sprites[i].textColor = 0x8833;
			if ( level > 10 ) sprites[4].textColor = 0x8833;

			break;
		case 4:
			items = readIntArray( 17936, 64 );
			layoutMenu();
			break;
		case 5:
			items = readIntArray( 17936, 64 );
			layoutMenu();
			break;
		case 7:
			items = readIntArray( 18032, 48 );
			
			int index = ( options & 1 ) == 0 ? 13 : 14;
			char[] text1 = new char[ textOffsets[ index + 1 ] - textOffsets[ index ] ];
			System.arraycopy( texts, textOffsets[ index ], text1, 0, text1.length );
			sprites[0].layoutText( new String( getTextChars( texts, textOffsets[ 11 ], textOffsets[12], text1 ) ), 1, 0, 0x00FFFFFF, 0, msgWidth );
			
			layoutMenu();			
			break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			sprites[0].setFormattedById( 15 + ( newState - 9 ), view.width - 16, 0, -1 );
			items = null;
		break;
		case 16:
			sprites[0].setFormattedById( 123, view.width - 16, 0, -1 );
			items = null;
		break;
		case STATE_PLAY:

			matchResult = -1;
		
			view.prepare();
			view.reset();
			
			int dx = view.messageX();
		
			if ( ( view.playFlags & 1 ) != 0 ) {
				view.message = new MessageView( this, false ); 
				view.message.setFormattedById( 22, view.width - dx - messageMargin, 3, -1 );
				view.messageTimer = 12;
			} else if ( ( view.playFlags & 2 ) == 0 ) {
				view.begin();
			}
		break;
		case 19:
			items = readIntArray( 18384, 64 );
			if ( view.playFlags != 0 ) items[11] = 2;
			layoutMenu();
		break;
		case 20:
			items = readIntArray( 18288, 96 );
			layoutMenu();
		break;
		case 21:
			items = readIntArray( 18128, 64 );
			layoutMenu();
		if ( startLevel == 1 || level == 1 ) sprites[1].mode = 100;
		break;
		case 22:
			items = new int[24];
			for ( int i = 0; i < 20; i += 4 ) {
				items[i] = 30 + ( i >> 2 );
				items[i + 1] = -1;
				items[i + 2] = 0;
				items[i + 3] = 1;
			}
			items[20] = 6;
			items[21] = 20;
			items[22] = 0;
			items[23] = 1;
			layoutMenu();
		break;
		case 23:
			items = new int[20];
			for ( int i = 0; i < 16; i += 4 ) {
				items[i] = 31 + ( i >> 2 );
				items[i + 1] = -1;
				items[i + 2] = 0;
				items[i + 3] = 1;
			}
			items[16] = 6;
			items[17] = 20;
			items[18] = 0;
			items[19] = 1;
			layoutMenu();
		break;

		case 24:
			items = new int[24];
			items[0] = 170;
			items[1] = -1;
			items[2] = 0;
			items[3] = 3;
			for ( int i = 4; i < 20; i += 4 ) {
				int n = ( i >> 2 ) - 1;
				// Entry n needs the 3n lower progress bits: the mask is 0, 7, 63 and 511 for n =
				// 0..3. It also opens once (100 - level) / 33 reaches n.
				int mask = ( 1 << ( n * 3 ) ) - 1;
				items[i] = 7 + n;
				items[i + 1] = 25 + n;
				items[i + 2] = 0;
				items[i + 3] = 2;
				if ( ( 100 - level ) / 33 >= n ) items[i + 3] = 1; else {
					if ( ( progressBits & mask ) == mask ) items[i + 3] = 1; 
				}
			}
			items[20] = 6;
			items[21] = 1;
			items[22] = 0;
			items[23] = 1;
			layoutMenu();
		break;
		case 25:
		case 26:
		case 27:
		case 28:

			items = new int[20];
			int group = newState - 25;
			items[0] = 7 + group;
			items[1] = -1;
			items[2] = 0;
			items[3] = 3;
			for ( int i = 4; i < 16; i += 4 ) {
				items[i] = 36 + ( ( i >> 2 ) - 1 );
				// Group g, entry k uses bit g * 3 + k; group 2, entry 1 is bit 7. A set bit shifts
				// the text id by 3.
				if ( ( progressBits & ( 1 << ( group * 3 + ( ( i >> 2 ) - 1 ) ) ) ) != 0 ) items[i] += 3;
				items[i + 1] = -1;
				items[i + 2] = 0;
				items[i + 3] = 1;
			}
			items[16] = 6;
			items[17] = 24;
			items[18] = 0;
			items[19] = 1;
			layoutMenu();
		break;

		case STATE_LOGO:
			try {
				splash = Image.createImage( "/mig_logo.png" );
			} catch ( IOException ex ) {}
		break;
		case STATE_INTRO:
			splash = loadImage( 13459, 420 );
		break;
		case STATE_CREDITS:
			splash = loadImage( 13972, 3820 );
		break;

		case 32:
			items = new int[12];
			items[0] = 23;
			items[1] = -1;
			items[2] = 0;
			items[3] = 0;

			items[4] = 125;
			items[5] = 3;
			items[6] = 0;
			items[7] = 1;

			items[8] = 6;
			items[9] = 2;
			items[10] = 0;
			items[11] = 1;
			layoutMenu();
		break;
		case 33:
		case 34:
		case 35:
		case 36:
			items = new int[8];
			items[0] = 126 + ( newState - 33 );
			items[1] = -1;
			items[2] = 0;
			items[3] = 0;
			if ( newState == 36 ) {
				items[4] = 6;
				items[5] = 1;
				items[6] = 0;
				items[7] = 1;
			} else {
				items[4] = 125;
				items[5] = newState + 1;
				items[6] = 0;
				items[7] = 1;
			}
			layoutMenu();
		break;
		}
		state = ( byte ) newState;

	}
	
	public Image createBuffer( int w, int h ) {
		Image buffer = Image.createImage( w, h );
		System.gc();
		return buffer; 
	}

	public void destroyApp( boolean unconditional ) {
		if ( state == STATE_PLAY && view.playFlags == 0 && view.inProgress ) {
			view.storeGame();
			options |= 64;
			needsSave = true;
		}
		if ( needsSave ) saveRecord();

		// pauseApp may switch a game in play to state 19. That never saves, since only states 1
		// and STATE_PLAY flush.
		pauseApp();
		timer.cancel();
		notifyDestroyed();
	}
	
	public byte[] readResource( int start, int size ) {
		byte[] data = new byte[ size ];
		int part;
		int offset;
		// Offsets below 9667 address the /rditch blob; the rest address /r0 at start - 9667. Part
		// 0 is released once the constructor has loaded its images, so later calls must use start
		// >= 9667. Part 1 covers 9667..18447, and 18384 + 64 = 18448 ends exactly on it.
		if ( start < 9667 ) {
			part = 0;
			offset = start;
		} else {
			part = 1;
			offset = start - 9667;
		}
		System.arraycopy( resources[ part ], offset, data, 0, size );
		return data;
	}
	
	public int[] readIntArray( int start, int size ) {
		byte[] raw = readResource( start, size );
		int[] data = new int[ size >> 2 ];
		// Big-endian, four bytes per int, so size 96 yields 24 ints, or six menu entries.
		for ( int i = 0; i < size; i += 4 ) {
			data[ i >> 2 ] = ( ( raw[i] & 0xFF ) << 24 )
							+ ( ( raw[i + 1] & 0xFF ) << 16 )
							+ ( ( raw[i + 2] & 0xFF ) << 8 )
							+ ( raw[i + 3] & 0xFF );
		}
		return data;
	}
	
	public String getText( int i ) {
		return new String( texts, textOffsets[ i ], textOffsets[ i + 1 ] - textOffsets[ i ] );
	}
	
	public char[] getTextChars( int iStart, int iVal ) {
		return getTextChars( texts, textOffsets[ iStart ], textOffsets[ iStart + 1 ], getText( iVal ).toCharArray() );
	}
	
	public char[] getTextChars( int iStart, char[] val ) {
		return getTextChars( texts, textOffsets[ iStart ], textOffsets[ iStart + 1 ], val );
	}
	
	// Copies the text between start and end, replacing "%N" with val
	public char[] getTextChars( char[] tx, int start, int end, char[] val ) {
		// The result length assumes exactly one "%N" in the range: with none the copy overruns the
		// array, and with two it overflows. The i != len - 1 test keeps a trailing '%' from
		// reading past end.
		int len = end - start;
		char[] chars = new char[ len - 2 + val.length ];
		
		int dstIndex = 0;
		for ( int i = 0; i < len; ++i ) {
			if ( i != ( len - 1 )
				&& tx[start + i] == '%'
				&& tx[start + i + 1] == 'N' ) {
				System.arraycopy( val, 0, chars, dstIndex, val.length );
				dstIndex += val.length;
				++i;
			} else chars[dstIndex++] = tx[start + i];
		}
		
		return chars;
	}
		
	public boolean loadRecord() {
		boolean result = false;
		RecordStore store = null;
		ByteArrayInputStream bin = null;
		try {
			store = RecordStore.openRecordStore( "Snooker", true );
			bin = new ByteArrayInputStream( store.getRecord( 1 ) );
			// Record layout is 0x11, level, options, progressBits low then high byte, then
			// scoreTable as big-endian ints. Past the end of a short record read() gives -1, and &
			// 0xFF turns that into 0xFF. So a record saved without a table loads every entry as
			// -1.
			if ( bin.read() == 0x11 ) {
				level = bin.read() & 0xFF;
				options = ( byte ) bin.read();
				progressBits = ( bin.read() & 0xFF ) | ( ( bin.read() & 0xFF ) << 8 );
				result = true;
			
				if ( scoreTable == null ) {
					scoreTable = new int[ 352 ];
					for ( int i = 0; i < 88; ++i ) {
						scoreTable[i << 2] = -1;
						scoreTable[( i << 2 ) + 1] = 0;
						scoreTable[( i << 2 ) + 2] = 0;
						scoreTable[( i << 2 ) + 3] = 0;
					}
				}
				
				for ( int i = 0; i < scoreTable.length; ++i ) {
					scoreTable[i] = ( ( bin.read() & 0xFF ) << 24 )
							| ( ( bin.read() & 0xFF ) << 16 )
							| ( ( bin.read() & 0xFF ) << 8 )
							| ( ( bin.read() & 0xFF ) );
				}
			}
		} catch ( Exception ex ) {
		} finally {
			try {
				bin.close();
			} catch ( Exception ex ) {}
			try {
				store.closeRecordStore();
			} catch ( Exception ex ) {}
		}
		// The tick timestamp is reset after blocking record-store access.
		if ( gameTask != null ) gameTask.lastTickTime = 0;
		return result;
	}
	
	public void loadText() {
		if ( !loadRecord() ) view.resumeFlags = 0;	
		System.gc();
		try {
			// The arrays are kept across calls. 182 offsets bound 181 strings, so getText accepts
			// 0..180, within 4500 chars in all.
			if ( texts == null ) {
				texts = new char[4500];
				textOffsets = new short[182];
			}
			
			InputStream in = getClass().getResourceAsStream( "/text" );

			DataInputStream din = new DataInputStream( in );
			for ( int i = 0; i < 181; ++i ) {
				char[] chars = din.readUTF().toCharArray();
				System.arraycopy( chars, 0, texts, textOffsets[ i ], chars.length );	
				// Offsets start at 0 from the fresh array. Each string begins where the previous
				// one ended.
				textOffsets[ i + 1] = ( short ) ( textOffsets[ i ] + chars.length );
			}
			in.close();
		} catch ( Exception ex ) {}
		
		System.gc();
		font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}
	
	public Image loadImage( int start, int size ) {
		int part;
		int offset;
		// Same split as readResource, with the same rule that only part 1 offsets work after
		// construction.
		if ( start < 9667 ) {
			part = 0;
			offset = start;
		} else {
			part = 1;
			offset = start - 9667;
		}
		byte[] data = new byte[ size ];
		System.arraycopy( resources[ part ], offset, data, 0, size );
		return Image.createImage( data, 0, size );
	}


	public void layoutMenu() {
		selectedItem = -1;
		menuHeight = 1;
		// Each entry is four ints. At +0 is a text id, with -1 skipping the text. At +2 is the
		// mode, where 4 uses inverted colors and width 100. At +3, 1 is selectable, 2 is dimmed
		// and 3 is highlighted. The first selectable entry becomes selected. items.length / 4 must
		// not exceed sprites.length (7).
		for ( int i = 0; i < items.length >> 2; ++i ) {
			if ( items[i << 2] != -1 ) {
				if ( items[( i << 2 ) + 2] != 4 ) {
					sprites[i].setStringById( items[i << 2], 1, items[( i << 2 ) + 2], 0x00FFFFFF, COLOR_BG, msgWidth );
				} else sprites[i].setStringById( items[i << 2], 1, items[( i << 2 ) + 2], 0, 0x00FFFFFF, 100 );
			}
			
			if ( items[( i << 2 ) + 3] == 2 ) sprites[i].textColor = 0x8833;
			if ( items[( i << 2 ) + 3] == 3 ) sprites[i].textColor = 15710802;
			sprites[i].mode = ( byte ) items[( i << 2 ) + 2];
			if ( selectedItem == -1 && items[( i << 2 ) + 3] == 1 ) selectedItem = i;
			menuHeight += sprites[i].getPanelHeight() + 1;
		}
	}
	
	public void drawTable() {
		if ( menuBuffer == null ){
			if ( view.spareBuffer == null ) menuBuffer = createBuffer( view.width, view.height );
			else { menuBuffer = view.spareBuffer; view.spareBuffer = null; }
		}
	
		System.gc();
		Image imgFrame = loadImage( 11837, 593 );
		imgWallTop = loadImage( 12430, 194 );
		imgTableHole = loadImage( 12624, 835 );
		Graphics g = menuBuffer.getGraphics();

		int mw = view.width - 4;
		int w = mw - 16;
		int h = ( sprites[0].getLineHeight() + 2 ) * 7;

		int hh = view.height - imgWallTop.getHeight();

		// Width 176 gives mw 172, w 156, mx 12 and msgWidth 136.
		mx = ( view.width - w >> 1 ) + 2;
		my = imgWallTop.getHeight() + ( view.height - imgWallTop.getHeight() - h >> 1 );
		msgWidth = w - 16 - 4;
		msgHeight = h - 16;
		// When the panel is taller than the space under the wall, it moves up so my + h equals
		// view.height.
		if ( h > hh ) my = imgWallTop.getHeight() - ( h - hh );

		g.setClip( 0, 0, view.width, view.height );
		g.setColor( COLOR_TABLE );
		g.fillRect( 0, 0, view.width, view.height );

		g.drawImage( imgWallTop, view.width >> 1, 0, Graphics.HCENTER | Graphics.TOP );
		// The pocket is centred on the wall top's height.
		g.drawImage( imgTableHole, view.width >> 1, ( ( imgWallTop.getHeight() - imgTableHole.getHeight() ) >> 1 ), Graphics.HCENTER | Graphics.TOP );
		
		g.setColor( COLOR_BG );
		g.fillRect( mx + 3, my + 3, w - 10, h - 14 );
		
		int left = mx, top = my;
		
		// FRAME_PARTS holds four ints per piece: source x, source y, width, height. The pieces are
		// top-left (0), top (4), top-right (8), left (12), right (16), bottom-left (20), bottom
		// (24) and bottom-right (28).
		g.setClip( left, top, FRAME_PARTS[2], FRAME_PARTS[3] );
		g.drawImage( imgFrame, left - FRAME_PARTS[0], top - FRAME_PARTS[1],
				Graphics.LEFT | Graphics.TOP );
		left += FRAME_PARTS[2];
		int right = mx + ( w - FRAME_PARTS[10] );
		while ( left < right ) {
			g.setClip( left, top, FRAME_PARTS[6], FRAME_PARTS[7] );
			g.drawImage( imgFrame, left - FRAME_PARTS[4], top - FRAME_PARTS[5],
					Graphics.LEFT | Graphics.TOP );
			left += FRAME_PARTS[6];
		}
		g.setClip( right, top, FRAME_PARTS[10], FRAME_PARTS[11] );
		g.drawImage( imgFrame, right - FRAME_PARTS[8], top - FRAME_PARTS[9],
				Graphics.LEFT | Graphics.TOP );
		top += FRAME_PARTS[11];
		int bottom = my + ( h - FRAME_PARTS[31] );
		while ( top < bottom ) {
			g.setClip( right, top, FRAME_PARTS[18], FRAME_PARTS[19] );
			g.drawImage( imgFrame, right - FRAME_PARTS[16], top - FRAME_PARTS[17],
					Graphics.LEFT | Graphics.TOP );
			top += FRAME_PARTS[19];
		}
		g.setClip( right, bottom, FRAME_PARTS[30], FRAME_PARTS[31] );
		g.drawImage( imgFrame, right - FRAME_PARTS[28], bottom - FRAME_PARTS[29],
				Graphics.LEFT | Graphics.TOP );
		right -= FRAME_PARTS[26];
		left = mx;
		while ( right > left ) {
			g.setClip( right, bottom, FRAME_PARTS[26], FRAME_PARTS[27] );
			g.drawImage( imgFrame, right - FRAME_PARTS[24], bottom - FRAME_PARTS[25],
					Graphics.LEFT | Graphics.TOP );
			right -= FRAME_PARTS[26];
		}
		g.setClip( left, bottom, FRAME_PARTS[22], FRAME_PARTS[23] );
		g.drawImage( imgFrame, left - FRAME_PARTS[20], bottom - FRAME_PARTS[21],
				Graphics.LEFT | Graphics.TOP );
		bottom -= FRAME_PARTS[15];
		// The left edge is tiled bottom to top. The last partial tile is clipped so it starts at
		// my + 11.
		while ( bottom >= my + 11 ) {
			g.setClip( left, bottom, FRAME_PARTS[14], FRAME_PARTS[15] );
			g.drawImage( imgFrame, left - FRAME_PARTS[12], bottom - FRAME_PARTS[13],
					Graphics.LEFT | Graphics.TOP );
			bottom -= FRAME_PARTS[15];
		}
		if ( bottom < my + 9 ) bottom = my + 9;
		if ( bottom < my + 11 ) {
			g.setClip( left, my + 11, FRAME_PARTS[14], FRAME_PARTS[15] - ( ( my + 11 ) - bottom ) );
			g.drawImage( imgFrame, left - FRAME_PARTS[12], bottom - FRAME_PARTS[13],
					Graphics.LEFT | Graphics.TOP );
		}

		// The top-left corner is drawn again over the top of the left edge.
		top = my;
		g.setClip( left, top, FRAME_PARTS[2], FRAME_PARTS[3] );
		g.drawImage( imgFrame, left - FRAME_PARTS[0], top - FRAME_PARTS[1],
				Graphics.LEFT | Graphics.TOP );

		g.setClip( 0, 0, view.width, view.height );
	}
	
	public void pauseApp() {
		paused = true;
		view.pause();
		// Clearing held keys keeps them from firing after resume.
		for ( int i = 0; i < pressedKeys.length; ++i ) pressedKeys[i] = false;
		if ( state == STATE_PLAY ) {
			drawTable();
			// Pausing in play renders the menu backdrop and opens menu 19.
			setState( 19 );
		}
		gameTask.lastTickTime = 0;
	} 
	

	public int takePressedIndex() {
		int action = -1;
		// When several keys are down, the highest index wins, and all are cleared.
		for ( int i = 0; i < 19; ++i ) {
			if ( pressedKeys[i] ) action = i;
			pressedKeys[i] = false;
		}
		return action;
	}
		
	public int takePressedKey() {
		int action = -1;
		for ( int i = 0; i < 19; ++i ) {
			// Keys 2, 8, 12 and 13 are neither reported nor cleared, so they stay pending.
			if ( i != 12
					&& i != 13
					&& i != 2
					&& i != 8 ) {
				if ( pressedKeys[i] ) action = i;
				pressedKeys[i] = false;
			}
		}
		return action;
	}
	
	public void paintFrame( Graphics g ) {
		if ( paused ) return;		
		// This spins until the other flag holder clears it.
		while ( updating || painting ) { }
		painting = true;

		GameState.delay( 2 );
		switch ( state ) {
		case -1:
		break;
		case STATE_LOGO:
		case STATE_INTRO:
		case STATE_CREDITS:
			// Логотип
			g.setColor( 0 );
			g.fillRect( 0, 0, view.width, view.height );
			g.drawImage( splash,	view.width - splash.getWidth() >> 1, view.height - splash.getHeight() >> 1, Graphics.TOP | Graphics.LEFT );
		break;
		case STATE_PLAY:
			view.paint( g );

		
		break;
		default:
			g.drawImage( menuBuffer, 0, 0, Graphics.LEFT | Graphics.TOP );
			if ( items == null ) {
				sprites[0].paint( g, 0, view.height - 1 );
			} else {
				
				 
				int itemsH = 0;
				for ( int i = 0; i < items.length >> 2; ++i ) 
					itemsH += sprites[i].getPanelHeight();

				int y = my + ( ( msgHeight - itemsH ) >> 1 );
				// Entries are centered vertically in the panel with 1 px gaps.
				for ( int i = 0; i < items.length >> 2; ++i ) {
					g.setClip( mx + 8, my, msgWidth, msgHeight );

					int color = sprites[i].textColor;
					if ( i == selectedItem ) {
						sprites[i].backColor = 0xE4B35A;		
						sprites[i].textColor = 0;
					} else sprites[i].backColor = COLOR_BG;
					
					// The selected entry is painted in highlight colors, then its own text color
					// is restored.
					sprites[i].paint( g, mx + 8, y );
					sprites[i].textColor = color;
					
					y += sprites[i].getPanelHeight() + 1;
				}
			}
		}
		g.setClip( 0, 0, view.width, view.height );
		painting = false;
	}
	
	public void saveRecord() {
		System.gc();
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write( 0x11 );
			// level is stored as one byte, so only 0..255 survives a reload.
			bout.write( level );
			bout.write( options );
			bout.write( progressBits & 0xFF );
			bout.write( ( progressBits >> 8 ) & 0xFF );

			if ( scoreTable != null ) {
				for ( int i = 0; i < scoreTable.length; ++i ) {
					bout.write( ( scoreTable[i] >> 24 ) & 0xFF );
					bout.write( ( scoreTable[i] >> 16 ) & 0xFF );
					bout.write( ( scoreTable[i] >> 8 ) & 0xFF );
					bout.write( ( scoreTable[i] >> 0 ) & 0xFF );
				}
			}

			bout.close();
			
			byte[] data = bout.toByteArray();
			try {
				// Dropping the whole store before adding means the new record gets id 1, which is
				// the id loadRecord reads.
				RecordStore.deleteRecordStore( "Snooker" );
			} catch ( Exception ex ) { ex.printStackTrace(); }
			RecordStore store = RecordStore.openRecordStore( "Snooker", true );
			try {
				store.addRecord( data, 0, data.length );
			} catch ( Exception ex ) { ex.printStackTrace(); }
			store.closeRecordStore();
		} catch ( Exception ex ) { } 
		gameTask.lastTickTime = 0;	
	}	
	

	public void startApp() {
		display.setCurrent( view );
		paused = false;
	}
	
	
	int msgHeight;
	
	int msgWidth;
	
	public byte state = -1;
	
	public int messageMargin;
	
	public int matchResult;
	
	public int startLevel = 100;
	
	Image menuBuffer;
	
	int mx, my;
	
	String fontChars = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	
	String inputChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.'!?-* ";
	
	public Display display;
	
	public Font font; 
	
	public GameState view;
	
	Image imgWallTop, imgTableHole;
	
	public int[] items;
	
	public int menuHeight;
	
	public int selectedItem;
	
	boolean needsSave;
	
	public int tickCount;
	
	byte options;
	
	boolean paused = true;
	
	public int stepCount;
	
	public int level = 100;
	
	public int progressBits;
	
	public boolean[] pressedKeys;
	
	public final String[] playerNames = { "Player 1", "Player 2" };
	
	boolean painting;
	
	byte[][] resources = new byte[2][];
	
	Image imgPointerBeside, imgPointerAbove, imgCornerTopLeft, imgCornerTopRight, imgCornerBottomLeft, imgCornerBottomRight;
	
	Image splash;
	
	public char[] texts;
	
	public short[] textOffsets;
	
	public int[] scoreTable;
	
	public GameTicker gameTask;
	
	public MessageView[] sprites = new MessageView[7];
	
	boolean updating;
	
	public Timer timer;
	
	int[] pairValues = new int[2];
	
	public final static byte STATE_LOGO = 0x1D;
	public final static byte STATE_INTRO = 0x1E;
	public final static byte STATE_CREDITS = 0x1F;
	
	public final static byte STATE_PLAY = 0x12;

	public static final int COLOR_BG = 0x5522;
	public static final int COLOR_TABLE = 0x6532;
	
	public PoolMIDlet() {
		matchResult = -1;
		stepCount = 0;
		progressBits = 0;
		tickCount = 0;
		System.gc();
		display = Display.getDisplay(this);

		resources[0] = new byte[9667];
		try {
			System.gc();
			InputStream res = getClass().getResourceAsStream( "/rditch" );
			int offset = 0;
			int bytesRead = 0;
			while ( offset != resources[0].length
					&& bytesRead != -1 ) {
				bytesRead = res.read( resources[0], offset, resources[0].length - offset );
				offset += bytesRead;
			}
			res.close();
			System.gc();
		} catch (Exception ex) {
		}

		view = new GameState(this);
		
		imgPointerBeside = loadImage( 3643, 172 );
		imgPointerAbove = loadImage( 3815, 164 );
		imgCornerTopLeft = loadImage( 3979, 160 );
		
		imgCornerTopRight = loadImage( 4139, 159 );
		imgCornerBottomLeft = loadImage( 4298, 159 );
		// These images come from part 0 and must load before it is released.
		imgCornerBottomRight = loadImage( 4457, 160 );
		
		// Освободим память
		resources[0] = null;
		
		resources[1] = new byte[ 8781 ];
		try {
			System.gc();
			InputStream res = getClass().getResourceAsStream( "/r0" );
			int offset = 0;
			int bytesRead = 0;
			while ( offset != resources[1].length
					&& bytesRead != -1 ) {
				bytesRead = res.read( resources[1], offset, resources[1].length - offset );
				offset += bytesRead;
			}
			res.close();
			System.gc();
		} catch (Exception ex) {
		}

		gameTask = new GameTicker(this);
		timer = new Timer();
		// The ticker runs every 13 ms from the start.
		timer.schedule(gameTask, 0, 0x0D);
		
		pressedKeys = new boolean[19];
		for ( int i = 0; i < sprites.length; ++i ) sprites[i] = new MessageView( this, true );
		setState( STATE_LOGO );
		
		byte[] key = new byte[] { 77, 72, 70, 111, 97, 113, 43, 77, 105, 123, 39, 94,
				94, 65, 46, 103, 100, 101, 98, 41, 59, 58, 123, 117, 119, 97,
				52, 118, 115, 115, 106, 122, 82, 79, 71, 87, 10, 70, 73, 74,
				8, 65, 94, 95, 92, 23, 1, 0, 71, 70, 69, 29, 89, 92, 81, 86,
				75, 80, 91, 21, 95, 83, 30, 114, 10, 18, 111, 22, 55, 32, 52,
				106, 1, 13, 106, 127, 127, 117, 119, 127, 104, 98, 103, 99,
				109, 97, 101, 111, 109, 109, 105 };
		String[] str = new String[] { "", "", "", "", "" };
		int u = 0;
		for ( int i = 0; i < key.length; ++i ) {
			try {
				key[i] = ( byte ) ( key[i] ^ ( i + u ) );
			} catch ( Exception ex ) { key[i] += i; i = 0; }
		}
		String line = new String( key ).trim();
		int p = 0;
		int f = p;
		int i = 0;
		while ( i < str.length - 1 ) {
			int pos = line.indexOf( " ", p );
			str[i] = line.substring( p, pos );
			p = pos + 1;
			++i;
		}
		
		str[i] = line.substring( p + 1 );
		
		i = 0;

		String s = getAppProperty( str[i++] ).toLowerCase();
		int idx = s.indexOf( str[i++] ); 
		if ( idx < 0 || idx > 5 ) {
			idx = s.indexOf( str[i++] ); 
			if ( idx < 0 || idx > 5 ) {
				s = getAppProperty( str[i++] ).toLowerCase();
				if ( s.indexOf( str[i++] ) < 0 ) {
					try {
						str[i + 2] = str[i];
					} catch ( Exception ex ) {}
					str[i + 2] = str[idx];
				}
			}
		}
	}

}
