/*
 * Drives the game from a timer: each run waits until neither an update nor a paint is in progress,
 * runs at most two fixed 13 ms logic ticks to catch up, then asks the view to refresh. Each tick
 * pauses or resumes the midlet to match whether the view is shown, re-sends the backlight, and
 * dispatches on midlet.state. Menu states read getSelection, the play state animates the game, and
 * the scrolling text states advance on a timer or a key. getSelection reads midlet.pressedKeys
 * against midlet.items, which holds four ints per menu item: slot 1 is a target state or -1, and
 * slot 3 is 1 when the item can be selected.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

class GameTicker extends TimerTask implements LayoutMetrics
{

	/**
	 * The view taken from midlet.view at construction; all game actions below go through it.
	 */
	GameState game;
	/**
	 * Time of the last logical tick in milliseconds, truncated to int; 0 means no tick yet, so the
	 * next run ticks at once.
	 */
	public int lastTickTime;
	/**
	 * Counts ticks so the backlight is re-sent every 128 ticks.
	 */
	public int lightTicks;
	public int phaseTicks;

	PoolMIDlet midlet;
	
	public GameTicker(PoolMIDlet midlet)
	{
		this.midlet = midlet;
		game = midlet.view;
	}

	public synchronized void run()
	{
		int time = (int)System.currentTimeMillis();

		// Spins until no other tick or paint is running, then sets updating for the ticks.
		while (midlet.updating || midlet.painting) { }

		midlet.updating = true;

		int i = 0;
		// Catch-up loop. With lastTickTime 1000 and time 1030, it ticks and moves lastTickTime to
		// 1013; 17 ms is still at least 13, so it ticks again. i then reaches 2, which ends the
		// loop.
		while ((lastTickTime == 0 || (time - lastTickTime) >= 13) && i < 2)
		{
			tick();
			if (lastTickTime == 0)
			{
				lastTickTime = (int)System.currentTimeMillis();
			}
			else
			{
				// Advancing by exactly one period rather than to the current time lets a late run
				// catch up on the lag.
				lastTickTime += 13;
			}
			if (++i == 2)
			{
				// After the second tick the clock is resynced to now, so a long stall drops the
				// remaining lag instead of causing a burst of ticks.
				lastTickTime = (int)System.currentTimeMillis();
			}
		}

		// Cleared before refresh so that painting can proceed.
		midlet.updating = false;

		game.refresh();
		try
		{
			Thread.sleep(5);
		}
		catch (Exception e)
		{
		}
	}

	public void tick()
	{
		// Pause state follows the view: a shown view resumes a paused app, and a hidden view
		// pauses a running one.
		if (midlet.paused)
		{
			if (game.isShown())
			{
				midlet.startApp();
			}
		}
		else if (!game.isShown())
		{
			midlet.pauseApp();
		}

		if (midlet.paused)
		{
			return;
		}

		// Matches on tick 0, 128, 256 and so on.
		if ((lightTicks++ & 127) == 0)
		{
			DeviceControl.setLights(0, 100);
		}

		phaseTicks++;

		switch (midlet.state)
		{
			// Main menu: item 5 exits, and item 2 starts play with nextState 11 and pendingAction
			// 1. getSelection is read again for the second check.
			case 1:
			{
				int e;
				if ((e=getSelection()) == 5)
				{
					midlet.destroyApp(true);
				}
				if ((e= getSelection()) == 2)
				{
					game.nextState = 11;
					game.pendingAction = 1;
					midlet.setState(PoolMIDlet.STATE_PLAY);
					break;
				}
				game.pendingAction = 0;
			}
			break;
		case 2:
			{
				int e = getSelection();
				// Item 0 resumes a stored game only while option bit 0x40 is set; the bit is then
				// cleared and a save is requested.
				if (((midlet.options & 0x40) != 0) && (e == 0))
				{
					game.pendingAction= 0;
					game.reset();
					game.clearSelection();
					game.aimDelay = 0;
					game.nextState= 0;
					midlet.state = PoolMIDlet.STATE_PLAY;
					midlet.takePressedIndex();
					game.startGame();

					midlet.options &= ~0x40;
					midlet.needsSave= true;
				}
			}
			break;
		case 3:
			{
				int e;

				if ((e=getSelection()) != -1)
				{
					// Level 40 gives 1, so items up to e = 3 are allowed. Item 3 also needs level
					// 10 or less.
					int unlocked = (100 - midlet.level) / 33;

					// Item e is allowed while unlocked is at least e - 2. Level 100 gives unlocked
					// 0, allowing items up to 2; level 1 gives 3.
					if (unlocked >= e - 2)
					{
						if (e - 1 < 3 || midlet.level <= 10)
						{
							game.opponent = e - 1;
							if (e - 1 != midlet.selectedItem)
							{
								midlet.selectedItem = e - 1;
								// Item 3 starts at level 1, or at 2 when the level is already 1.
								if (e - 1 == 3)
								{
									if (midlet.level != 1)
									{
										midlet.startLevel = 1;
									}
									else
									{
										midlet.startLevel = 2;
									}
								}
								else
								{
									// The start level drops 33 per item, minus a random amount, and never
									// falls below 1. On the matching item it is kept under level.
									midlet.startLevel = 100 - 33 * (e - 1) - GameState.randomInt(33);

									// With level 40, unlocked is 1, so choosing e = 2 gives 67
									// minus the random amount; if that is above 40, it becomes 38.
									if (unlocked == midlet.selectedItem)
									{
										if (midlet.startLevel > midlet.level)
										{
											midlet.startLevel = midlet.level - 2;
										}
									}

									if (midlet.startLevel < 1)
									{
										midlet.startLevel = 1;
									}
								}
							}
							midlet.setState(4);
						}
					}
				}
			}
			break;
		case 4:
			{
				int e;

				if ((e=getSelection()) != -1)
				{
					// Item 1 means one frame and item 2 three; any other item leaves matchFrames
					// unchanged.
					if (e == 1)
					{
						game.matchFrames = 1;
					}
					else if (e == 2)
					{
						game.matchFrames = 3;
					}

					midlet.setState(21);
				}	
			}
			break;
		case 5:
			{
				int e;

				if ((e=getSelection()) != -1)
				{
					if (e == 1)
					{
						game.matchFrames = 1;
					}
					else if (e == 2)
					{
						game.matchFrames = 3;
					}
		
					// Unlike state 4, this path starts play directly, with opponent -1 and the
					// saved-game bit cleared.
					game.opponent = -1;
					game.cueLocked = false;
					midlet.options &= ~0x40;
					midlet.needsSave = true;
					midlet.setState(PoolMIDlet.STATE_PLAY);
				}
			}
			break;
		case 7:
		{
				int e;
	
				if ((e=getSelection()) != -1)
				{
					if (e == 0)
					{
						// Item 0 toggles option bit 1.
						if ((midlet.options & 1) == 0)
						{
							midlet.options |= 1;
						}
						else
						{
							midlet.options &= ~1;
						}
						
						midlet.setState(7);
					
						// Set after setState(7), so the cursor stays on item 0 whatever setState
						// picked.
						midlet.selectedItem = e;
						midlet.needsSave = true;	

						midlet.takePressedIndex();
					}
				}
			}
			break;
		case 8:
			{
				int e;
				if ((e=getSelection()) == -1)
				{
					if (midlet.selectedItem == 0)
					{
						int delta = 0;
						
						// Keys 14 or 4 subtract 8 and keys 15 or 6 add 8; pressing both cancels
						// out.
						delta += ((midlet.pressedKeys[14] ||
								midlet.pressedKeys[4]) ? -8 : 0)
									+ (((midlet.pressedKeys[15] ||
								midlet.pressedKeys[6])) ? 8 : 0);
		
						if (delta != 0)
						{
							game.volume += delta;
							if (game.volume < 0)
							{
								game.volume = 0;
							}
							else if (game.volume > 255)
							{
								game.volume = 255;
							}

							midlet.setState(8);	
							
							// Dropping the cached table and ball images follows every change of
							// this value.
							game.tableImage = null;

							midlet.needsSave = true;
						
							for (int i = 0; i < game.ballImages.length; i++)
							{
								game.ballImages[i] = null;
							}
						}
					}
				}
			}
			break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 16:
		{
			if (midlet.pressedKeys[18])
			{
				midlet.setState(1);
			}
			else
			{
			// Scroll step scales with view area; a 240x320 view gives 19.
			int timeStep = game.width * game.height / 4000;
				// Stepping back is allowed only while frameTicks stays above timeStep + 1, which
				// keeps it positive.
				if (midlet.sprites[0].frameTicks > timeStep + 1 && (midlet.pressedKeys[2]
						|| midlet.pressedKeys[12]))
				{
					midlet.sprites[0].frameTicks -= timeStep;
				}
				else if (midlet.pressedKeys[8] || midlet.pressedKeys[13])
				{
					midlet.sprites[0].frameTicks += timeStep;
				}

				// progress reaches 256 after height * width / 16 ticks. Below that, the state only
				// advances on a key press.
				midlet.sprites[0].progress = (++midlet.sprites[0].frameTicks << 8) / 
					((midlet.sprites[0].getPanelHeight() * midlet.sprites[0].getWidth()) >> 4);

				// This break leaves the outer switch, ending the tick.
				if (midlet.sprites[0].progress < 256 && midlet.takePressedKey() == -1) 
				{
					break;
				}

				// States 9 to 13 chain forward, and 14 and 16 return to the main menu.
				switch (midlet.state)
				{
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					midlet.setState(midlet.state + 1);
				break;
				case 14:
				case 16:
					midlet.setState(1);
				break;
				default:
					break;
				}
			}
		}
		break;
		case PoolMIDlet.STATE_PLAY:
			game.animate();
		break;
		case 19:
			{
				int e = getSelection();
	
				if (e == 1)
				{
					game.reset();
					midlet.state = PoolMIDlet.STATE_PLAY;
					midlet.takePressedIndex();
				}
				else if (e == 2)
				{
					// The game is stored, and bit 0x40 set, only when one is in progress, so the
					// menu can offer to resume it.
					if (game.inProgress)
					{
						game.storeGame();
						midlet.options |= 0x40;
					}
					midlet.needsSave = true;
					midlet.setState(1);
				}
				else if (e == 3)
				{
					midlet.setState(1);
				}
			}
		break;
		case 20:
			{
			int e =getSelection();
		
			switch (e)
			{
			case 1:
			case 2:
				game.reset();
				game.shotCount = 0;

				// Item 2 restarts with nextState 0 and item 1 with nextState 12.
				if (e == 2)
				{
					game.nextState= 0;
				}
				else
				{
					game.nextState= 12;
				}

				midlet.state = PoolMIDlet.STATE_PLAY;
				midlet.takePressedIndex();
			break;	
			case 5:
				midlet.setState(1);
			break;
			}
			}
		break;
		case 21:
			// Java scopes this e to the rest of the switch, so later cases assign it without
			// declaring it.
			int e;
			
			if ((e=getSelection()) != -1)
			{
				if (e == 2)
				{
					midlet.options &= ~0x40;
					midlet.needsSave = true;
					midlet.setState(PoolMIDlet.STATE_PLAY);
				}
			}
			break;
		case 22:
			if ((e=getSelection()) >= 0 && e < 5)
			{
				// Items 0 to 4 map to layouts -1 to 3.
				game.setLayout(e-1);	
				game.reset();	
				game.shotCount = 0;
				game.nextState = 12;
				midlet.state = PoolMIDlet.STATE_PLAY;
				midlet.takePressedIndex();
			}
		break;
		case 23:
			if ((e=getSelection()) >= 0 && e < 4)
			{
				game.selectOption(e);	
				midlet.needsSave = true;
				midlet.setState(20);
			}
		break;
		case 25:
		case 26:
		case 27:
		case 28:
			{	
				int tutVolume = midlet.state - 25;

				e = getSelection();
				if (e > 0 && e < 4)
				{
					game.pendingAction = 2;
					game.reset();
					// Each of states 25 to 28 owns three layouts starting at 16; state 27 with
					// item 2 gives 16 + 6 + 1 = 23.
					game.setLayout(16 + tutVolume * 3 + (e - 1));
					game.nextState = 0;
					midlet.state = PoolMIDlet.STATE_PLAY;
					midlet.takePressedIndex();
				}
			}
		break;
		case PoolMIDlet.STATE_LOGO:
		case PoolMIDlet.STATE_INTRO:
		case PoolMIDlet.STATE_CREDITS:
			// On the logo's fourth tick the text is loaded. After 240 ticks, or on a key once past
			// 5 ticks, the state advances; credits go back to the main menu.
			if (phaseTicks == 4)
			{
				if (midlet.state == PoolMIDlet.STATE_LOGO)
				{
					midlet.loadText();
				}
			}
			else if (phaseTicks > 240 || 
				(midlet.takePressedIndex() != -1 && phaseTicks > 5))
			{
				if (midlet.state == PoolMIDlet.STATE_CREDITS)
				{
					midlet.setState(1);
				}
				else
				{
					midlet.setState(midlet.state + 1);
				}
			}
		break;
		default:				
			// Other states still call getSelection so that confirm, back and navigation work
			// there.
			e = getSelection();
		}
	}

	/**
	 * Returns the highlighted index only when a confirm key (5, 16 or 17) hits an item whose
	 * target state is -1. An item with a target switches state instead, and every other path
	 * returns -1. Key 18 maps each state to its parent menu, and keys 2/12 and 8/13 move the
	 * cursor.
	 */
	public int getSelection()
	{
		if (midlet.selectedItem == -1)
		{
			return -1;
		}

		boolean confirmed = (midlet.pressedKeys[5] 
			|| midlet.pressedKeys[16]
			|| midlet.pressedKeys[17] );

		if (confirmed)
		{
			int e = midlet.items[(midlet.selectedItem << 2) + 1];
			if (e != -1)
			{
				midlet.setState( e);
			}
			else
			{
				return (midlet.selectedItem);
			}
		}
		else if (midlet.pressedKeys[18])
		{
			switch (midlet.state)
			{
			case 1:
				midlet.destroyApp(true);
			break;
			case 2:
			case 7:
			case 8:
			case 24:
				midlet.setState(1);
			break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 32:
				midlet.setState(2);
			break;
			case 19:
			case 20:
				midlet.setState(1);
			break;
			case 22:
			case 23:
				midlet.setState(20);
			break;
			case 25:
			case 26:
			case 27:
			case 28:
				midlet.setState(24);
			break;
			case 33:
			case 34:
			case 35:
			case 36:
				midlet.setState(7);
			break;
			default:
			break;
			} 
		}
		else if ( 	(midlet.pressedKeys[2] || midlet.pressedKeys[12]) 
			    || 	(midlet.pressedKeys[8] || midlet.pressedKeys[13])
		) 
		{
			int direction =  
				(((midlet.pressedKeys[8] || midlet.pressedKeys[13]) ? 1 : 0)
				+ ((midlet.pressedKeys[2] || midlet.pressedKeys[12] ) ? -1 : 0));

			if (direction != 0)
			{
				// skip to the next active menu item, wrapping around
				boolean continueScanning = true;
				// Wraps past either end and skips items not flagged 1; at least one flagged item
				// must exist for this loop to end.
				while (continueScanning)
				{
					midlet.selectedItem += direction;	

					if (midlet.selectedItem < 0)
					{
						midlet.selectedItem = (midlet.items.length >> 2) - 1;
					}
					else if (midlet.selectedItem >= midlet.items.length >> 2)
					{
						midlet.selectedItem = 0;
					}
					if (midlet.items[(midlet.selectedItem << 2) + 3] == 1)
					{
						continueScanning = false;
					}
				}
				midlet.takePressedIndex();
			}
		}
		return -1;
	}
}
