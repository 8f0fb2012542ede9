/*
 * Hosts the application's single full-screen canvas. It keeps a small table of persisted ints,
 * bytes and strings, loaded and saved through Resources. It collects key and pointer events into
 * bit masks that are latched once per frame. It runs the frame loop that drives the current
 * Callback screen and animates transitions between screens. requestScreen and
 * requestScreenAndParam only set pending flags and start an outgoing transition; updateState
 * applies them once that transition has ended, then starts an incoming one. paint draws the screen
 * and the transition overlay, and each paint advances the transition, while a thread started by
 * startLoading redraws a loading bar until it reaches 100.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TransitionCanvas extends FullCanvas implements Callback, Runnable {
	// Saved data
	private static int[] intValues  = new int[ 14 ];
	private static short[] shortValues  = new short[ 0 ];
	private static byte[] byteValues = new byte[ 8 ];
	/**
	 * Written with writeUTF, so every slot must hold a non-null string whenever saveState runs.
	 */
	private static String[] stringValues = new String[ 10 ];

	/**
	 * Clears every slot before seeding, so nothing from a restore that failed partway through
	 * survives.
	 */
	private static void initDefaults() {
		for( int i = 0; i < intValues.length; ++i )
			intValues[i] = 0;
		for( int i = 0; i < byteValues.length; ++i )
			byteValues[i] = 0;

		for( int i = 0; i < stringValues.length; ++i )
			stringValues[i] = "";

		// Indices 0 to 3 stay at zero; two runs of descending values fill 4 to 8 and 9 to 13.
		TransitionCanvas.setIntValue( 4, 8000 );
		TransitionCanvas.setIntValue( 5, 5000 );
		TransitionCanvas.setIntValue( 6, 3000 );
		TransitionCanvas.setIntValue( 7, 2000 );
		TransitionCanvas.setIntValue( 8, 1000 );
		TransitionCanvas.setIntValue( 9, 10000 );
		TransitionCanvas.setIntValue( 10, 8000 );
		TransitionCanvas.setIntValue( 11, 5000 );
		TransitionCanvas.setIntValue( 12, 2000 );
		TransitionCanvas.setIntValue( 13, 1000 );

		// Only bytes 0, 1, 6 and 7 differ from zero; -1 is stored as the byte -1.
		TransitionCanvas.setByteValue( 0, 2 );
		TransitionCanvas.setByteValue( 1, 1 );
		TransitionCanvas.setByteValue( 7, 1 );
		TransitionCanvas.setByteValue( 6, -1 );

		// Slots 0 to 4 and 5 to 9 receive the same five values.
		TransitionCanvas.setStringValue( 0, "A" );
		TransitionCanvas.setStringValue( 1, "B" );
		TransitionCanvas.setStringValue( 2, "C" );
		TransitionCanvas.setStringValue( 3, "D" );
		TransitionCanvas.setStringValue( 4, "E" );

		TransitionCanvas.setStringValue( 5, "A" );
		TransitionCanvas.setStringValue( 6, "B" );
		TransitionCanvas.setStringValue( 7, "C" );
		TransitionCanvas.setStringValue( 8, "D" );
		TransitionCanvas.setStringValue( 9, "E" );
	}

	/**
	 * Returns false when there is no save data or it ends early. The read order (14 ints, 8 bytes,
	 * 10 strings) must match saveState exactly, or every later field is misread.
	 */
	private static boolean restoreState() {
		byte[] data;
		// A null result means no save exists, which restoreOrReset treats like corrupt data.
		if( ( data = Resources.readSaveData() ) == null )
			return false;

		try {
			final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );

			for( int i = 0; i < 14; ++i )
				intValues[i] = dis.readInt();
			for( int i = 0; i < 8; ++i )
				byteValues[i] = dis.readByte();

			for( int i = 0; i < 10; ++i )
				stringValues[i] = dis.readUTF();

			// A truncated record throws EOFException, which is an IOException; by then some arrays
			// may already hold new values.
			dis.close();
		} catch( IOException e ) {
			return false;
		}

		return true;
	}

	/**
	 * Writes fields in the same order restoreState reads them. Record size is 14*4 + 8 + the sum
	 * of (2 + UTF length) per string; with the ten one-letter defaults that is 56 + 8 + 30 = 94
	 * bytes.
	 */
	public static void saveState() {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream( bos );

		try {
			for( int i = 0; i < 14; ++i )
				dos.writeInt( intValues[i] );
			for( int i = 0; i < 8; ++i )
				dos.writeByte( byteValues[i] );

			for( int i = 0; i < 10; ++i )
				dos.writeUTF( stringValues[i] );

			// Closing the data stream flushes it before toByteArray copies the buffer.
			dos.close();

			final byte[] data = bos.toByteArray();
			bos.close();

			// An IOException thrown before this call skips the write entirely, and the empty catch
			// hides it.
			Resources.writeSaveData( data );
		} catch( IOException e ) {
		}
	}

	/**
	 * After a failed restore, defaults are written back at once, so the next launch restores them
	 * instead of resetting again.
	 */
	private static void restoreOrReset() {
		if( !restoreState() ) {
			initDefaults(); // NB! Keep consistency with restoreState()

			saveState();
		}
	}

	/**
	 * Once this runs, the int and string accessors throw NullPointerException, so it is called
	 * only on the exit path in updateState.
	 */
	private static void saveAndRelease() {
		saveState();

		intValues = null;
		stringValues = null;
	}

	/**
	 * No bounds check: an index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public static int getIntValue( int n ) {
		return intValues[n];
	}

	public static void setIntValue( int n, int value ) {
		intValues[n] = value;
	}

	public static byte getByteValue( int n ) {
		return byteValues[n];
	}

	/**
	 * Keeps only the low 8 bits; for example, 200 is stored and read back as -56.
	 */
	public static void setByteValue( int n, int value ) {
		byteValues[n] = (byte) value;
	}


	public static String getStringValue( int n ) {
		return stringValues[n];
	}

	public static void setStringValue( int n, String value ) {
		stringValues[n] = value;
	}

	// Maps a raw key code to its bit flag
	private static final int keyToFlag( int key ) {
		switch( key ) {
		case -50:
			return 4194304;
		case -11:
			return 1048576;
		case -10:
			return 524288;
		case -8:
			return 2097152;
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
			return 262144;
		case -4:
			return 32768;
		case -3:
			return 16384;
		case -2:
			return 8192;
		case -1:
			return 4096;
		case Canvas.KEY_POUND:
			return 1024;
		case Canvas.KEY_STAR:
			return 2048;
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 16;
		case Canvas.KEY_NUM5:
			return 32;
		case Canvas.KEY_NUM6:
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * Filled by event callbacks between frames. pressed and released record edges and are cleared
	 * at each latch; held is a level kept until release.
	 */
	private static int heldKeys,
			pressedKeys,
			releasedKeys;

	private static boolean pointerDragging;
	private static int pointerX,
			pointerY;

	/**
	 * Per-frame snapshots read by isPressed and its siblings, so a screen sees one stable set of
	 * keys for a whole update.
	 */
	public static int framePressedKeys;
	private static int frameHeldKeys,
			frameReleasedKeys;

	public static TransitionCanvas instance;

	public final void keyPressed(int key) {
		// The parameter is reused to hold the flag, so both masks receive the same bit.
		pressedKeys |= (key = keyToFlag( key ));
		heldKeys |= key;
	}

	public final void keyReleased(int key) {
		releasedKeys |= (key = keyToFlag( key ));
		heldKeys &= ~key;
	}

	public final void pointerPressed( int x, int y ) {
		// The pointer uses bit 23, above every key bit, so screens can test a touch with the same
		// helpers used for keys.
		pressedKeys |= 0x800000;
		heldKeys |= 0x800000;
		pointerDragging = false;

		pointerX = x;
		pointerY = y;
	}

	public final void pointerReleased( int x, int y ) {
		releasedKeys |= 0x800000;
		heldKeys &= ~0x800000;
		pointerDragging = false;

		pointerX = x;
		pointerY = y;
	}

	public final void pointerDragged( int x, int y ) {
		// Dragging moves the stored position but leaves the key masks alone.
		pointerDragging = true;

		pointerX = x;
		pointerY = y;
	}

	/**
	 * Held is not cleared here. A key pressed and released within one frame therefore shows as
	 * pressed and released but not held.
	 */
	private final static void latchInput() {
		framePressedKeys = pressedKeys;
		frameHeldKeys = heldKeys;
		frameReleasedKeys = releasedKeys;

		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Used on every frame of a transition and on showNotify, so input arriving during those times
	 * is dropped.
	 */
	private final static void clearInput() {
		heldKeys = pressedKeys = releasedKeys = 0;
		pointerDragging = false;

		frameHeldKeys = framePressedKeys = frameReleasedKeys = 0;
	}

	public final static boolean isPressed( final int keys ) {
		if( (framePressedKeys & keys) != 0 )
			return true;

		return false;
	}

	public final static boolean isReleased( final int keys ) {
		if( (frameReleasedKeys & keys) != 0 )
			return true;

		return false;
	}

	public final static boolean isHeld( final int keys ) {
		if( (frameHeldKeys & keys) != 0 )
			return true;

		return false;
	}

	/**
	 * Also catches a tap whose release came before the latch, since the pressed edge is still set
	 * for that frame.
	 */
	public final static boolean isPressedOrHeld( final int keys ) {
		if( ( (framePressedKeys | frameHeldKeys) & keys) != 0 )
			return true;

		return false;
	}
	
	/**
	 * 1000 / 15 truncates to 66 ms. The loop uses Resources.frameDelay, which is reset to this
	 * value on every screen change.
	 */
	public static int frameDelay = 1000 / 15;

	private static Callback currentScreen = null;
	
	private static int frameCount;

	public static final int getFrameCount() {
		return frameCount;
	}

	/**
	 * Offsets centre the fixed 176x208 drawing area inside the real screen; sizeChanged computes
	 * them.
	 */
	public static int offsetX,
			offsetY,
			
			screenWidth,
			screenHeight;

	/**
	 * 0 - not init<br/>
	 * 1 - requesting save data<br/>
	 */
	private static byte initState;
	/**
	 * Cleared when an outgoing transition starts, so the old screen stops drawing under the
	 * overlay.
	 */
	public static  boolean drawing = true;
	private ImageList sprites;

	/**
	 * Indexed by transition types 0 to 7; each value is the number of progress units before the
	 * transition ends.
	 */
	private static final byte[] transitionDurations = {
		8,  10, 10, 8,  8,  16, 16, 16
	};

	private static boolean screenChangePending,
			screenSwitchPending;
	private static int nextScreen,
			pendingScreenParam;
	private static boolean randomTransition;

	private static boolean transitioning;
	/**
	 * Type -1 keeps the previous length and ends immediately in paint; -2 picks a random type at
	 * each transition start.
	 */
	private static int transitionType = 7,
			transitionDirection,
			transitionLength = 16,
			transitionStep = 1,
			transitionColor = 0xff000000,
			transitionProgress;
	private static boolean loading;
	private static int loadTarget,
			loadProgress;

	/**
	 * Fills the given <code>Graphics</code> object with a given color,
	 * while minding the screen offset and size. Useful for clearing the
	 * screen before rendering anything.
	 *
	 * @param g
	 * 		the <code>Graphics</code> to be filled
	 * @param color
	 * 		the color to fill with
	 *
	 */
	public static final void fillScreen( final Graphics g, final int color ) {
		g.setColor( color );
		// Always covers the fixed 176x208 area, not the whole device screen.
		g.fillRect( offsetX, offsetY, 176, 208 );
	}

	/**
	 * Applies proper clip to a <code>Graphics</code> object, so that it
	 * can correctly render to the area visible on the device's
	 * screen.
	 *
	 * @param g
	 * 		the <code>Graphics</code> object to be clipped
	 *
	 */
	public static final void clipToScreen( final Graphics g ) {
		g.setClip( offsetX, offsetY, 176, 208 );
	}

	public TransitionCanvas() {
		// Set before enter so the static helpers that use instance can work from the first screen
		// on.
		instance = this;

		enter();
	}

	/**
	 * initState makes restoring and counting happen once per run. The splash screen skips this, so
	 * the first other screen triggers it.
	 */
	private static void startSession() {
		if( initState == 0 ) {
			initState = 1;

			restoreOrReset();
			setIntValue( 0, getIntValue( 0 ) + 1 );

			saveState();
		}
	}

	/**
	 * Dimensions only grow. For example, 240x320 gives offsetX = (240-176)>>1 = 32 and offsetY =
	 * (320-208)>>1 = 56.
	 */
	public final synchronized void sizeChanged( int tw, int th ) {
		screenWidth = Math.max( screenWidth, tw );
		screenHeight = Math.max( screenHeight, th );

		offsetX = ( screenWidth - 176 ) >> 1;
		offsetY = ( screenHeight - 208 ) >> 1;
	}

	public final void setParam( int param ) {
	}

	/**
	 * Loads three images from the pak before unloading it. requestScreen(1) runs while
	 * currentScreen is still null, so no outgoing transition starts.
	 */
	public final void enter() {
		Resources.loadPak("/other.pak");

		sprites = new ImageList();
		for( int i = 0; i < 3; i++ )
			sprites.add( Resources.loadImage( 0 + i ) );

		Resources.unload();

		requestScreen( 1 );
	}

	/**
	 * Runs until exitRequested. Each frame does updateState, then input latching, then the screen
	 * update, then painting. Any Exception ends the loop silently.
	 */
	public final void update() {
		long ts;

		Display.getDisplay( Resources.midlet ).setCurrent( this );
		sizeChanged( getWidth(), getHeight() );

		try {
			while( !Resources.exitRequested ) {
				ts = System.currentTimeMillis();

				updateState();

				if( transitioning )
					clearInput();
				else
					latchInput();

				// During an outgoing transition the screen is frozen; during an incoming one it
				// keeps updating.
				if( !transitioning || transitionDirection != 1 )
					currentScreen.update();

				if( drawing || transitioning ) {
					repaint();
					// serviceRepaints waits for paint, so the transition advances exactly once per
					// loop frame.
					serviceRepaints();
				}

				++frameCount;

				// Sleeps the rest of the frame; with a delay of 66 ms and a frame that took 20 ms,
				// it sleeps 46 ms. An overrun frame still sleeps 1 ms.
				if( ( ts = System.currentTimeMillis() - ts ) < Resources.frameDelay )
					Thread.sleep( Resources.frameDelay - ts );
				else
				 	Thread.sleep( 1 );
			}
		} catch( Exception ignored ) {
		}
	}

	public static final boolean isTransitioning() {
		return transitioning;
	}

	public static final void setTransitionType( int type ) {
		// The stored type stays -2 until startTransition replaces it with a random one.
		randomTransition = ( type == -2 );

		transitionType = type;
	}

	public static final void setTransitionStep( int step ) {
		// Clamped to at least 1, so a transition always advances and ends.
		transitionStep = Math.max( 1, step );
	}

	/**
	 * Does nothing while a transition runs, so pending changes wait until paint finishes the
	 * outgoing overlay.
	 */
	private static final void updateState() {
		if( !transitioning ) {
			if( screenChangePending ) {
				screenChangePending = false;

				currentScreen = null;

				Resources.frameDelay = frameDelay;
				drawing = true;

				if( nextScreen != 1 )
					startSession();

				switch( nextScreen ) {
				case 1:
					currentScreen = new SplashScreen();
					break;
				case 2:
					currentScreen = new WheelScreen();
					break;
				case 4:
					currentScreen = new HighScoreScreen();
					break;
				case 6:
					currentScreen = new PuzzleCanvas();
					break;
				case 10:
					currentScreen = new LevelSelectScreen();
					break;
				default:
					// Any unrecognised screen number ends the application. Setting transitioning
					// blocks further updateState work and clears input on the last pass.
					saveAndRelease();

					Resources.exitRequested = true;
					transitioning = true;

					return;
				}

				// Direction 0 reveals the new screen from under the overlay.
				startTransition( 0 );
			} else if( screenSwitchPending ) {
				screenSwitchPending = false;

				Resources.frameDelay = frameDelay;
				drawing = true;

				// Keeps the current screen and passes the parameter through setParam before enter. A
				// current screen must already exist.
				currentScreen.setParam( pendingScreenParam );
				currentScreen.enter();

				startTransition( 0 );
			}
		}
	}

	public static final void requestScreen( int screen ) {
		screenChangePending = true;
		nextScreen = screen;

		// For the first request there is no screen yet, so the change is applied on the next
		// updateState without an overlay.
		if( currentScreen != null )
			startTransition( 1 );
	}

	/**
	 * Unlike requestScreen, this always starts an outgoing transition and reuses the current
	 * screen.
	 */
	public static final void requestScreenAndParam( int param ) {
		screenSwitchPending = true;
		pendingScreenParam = param;

		startTransition( 1 );
	}

	/**
	 * Direction 1 is outgoing: screen drawing stops and the overlay grows. Direction 0 is
	 * incoming: the overlay shrinks.
	 */
	private static final void startTransition( int direction ) {
		if( direction == 1 )
			drawing = false;

		transitionDirection = direction;
		transitioning = true;

		transitionProgress = 0;

		if( randomTransition )
		{
			transitionType = Resources.randomInt( 0, 7 );
		}

		if( transitionType != -1 )
			transitionLength = transitionDurations[transitionType];
	}

	/**
	 * While loading is set, paint draws only the bar and returns early.
	 */
	public static void startLoading() {
		loadTarget = 0;
		loadProgress = 0;

		loading = true;

		new Thread( instance ).start();

		instance.repaint();
		instance.serviceRepaints();
	}

	public static void setLoadTarget( int prct ) {
		loadTarget = prct;
	}

	/**
	 * The segment count comes from image 0's width; at width 10 there are 157/13 = 12 segments,
	 * and at 50% the string is six '1's followed by six '0's.
	 */
	private void drawLoadingBar( final Graphics g ) {
		final int x = 0;
		final int y = offsetY + 208 - 24;

		final int segments = ( 171 - 14 ) / ( sprites.imageWidth(0) + 3 );
		final StringBuffer sb = new StringBuffer( "" );
		for( int i = 0; i < ( segments * loadProgress / 100 ); ++i )
			sb.append( '1' );
		for( int i = ( segments * loadProgress / 100 ); i < segments; ++i )
			sb.append( '0' );

		Resources.drawText( g, sprites,'0', 3, sb.toString(), x, y, screenWidth, 0, 3 );
	}

	/**
	 * Each step closes a quarter of the remaining gap, by at least 1, and stops at the target;
	 * from 0 toward 100 progress goes 25, 43, 57 and so on. The thread stops only when paint sees
	 * 100.
	 */
	public final void run() {
		long ts = System.currentTimeMillis();
		
		while( loading ) {
			loadProgress += Math.max( 1,  (loadTarget - loadProgress) >> 2 );

			if( loadProgress > loadTarget )
				loadProgress = loadTarget;

			repaint();
			serviceRepaints();

			try {
				Thread.sleep( Math.max( 1, Resources.frameDelay - ( System.currentTimeMillis() - ts ) ) );
			} catch( InterruptedException ignored ) {
			}

			ts = System.currentTimeMillis();
		}
	}

	public final void paint( Graphics g ) {
		// clear the area outside the target screen
		if( 208 < screenHeight ) {
			g.setClip( 0, 0, screenWidth, screenHeight );

		    g.setColor( 0xff000000 );
			final int borderY = ( screenHeight - 208 ) >> 1;
		    g.fillRect( 0, 0, screenWidth, borderY );
	        g.fillRect( 0, 208 + borderY, screenWidth, borderY );

			if( 176 < screenWidth ) {
				final int borderX = ( screenWidth - 176 ) >> 1;
		    	g.fillRect( 0, borderY, borderX, 208 );
		    	g.fillRect( borderX + 176, borderY, borderX, 208 );
			}
		}

		// Applied after the borders, so the screen and its overlays stay inside the 176x208 area.
		clipToScreen( g );

		if( loading ) {
			drawLoadingBar( g );

			// Loading ends in paint, after the full bar has been drawn once.
			if( loadProgress >= 100 )
				loading = false;

			return;
		}

		if( currentScreen != null && drawing )
				currentScreen.paint( g );

		if( transitioning ) {
			switch( transitionType ) {
			case 0: {
					final int size;

					// Squares grow inside each 16-pixel cell; with length 8, progress 4 and
					// direction 1, size is 8, inset by 4 on each side.
					if( transitionDirection == 0 )
						size = 16 * ( transitionLength - transitionProgress ) / transitionLength;
					else
						size = 16 * transitionProgress / transitionLength;

					for( int j = screenHeight / 16; j >= 0; --j )
						for( int i = screenWidth / 16; i >= 0; --i )
							Resources.fillRect( g, i * 16 + ( 16 - size ) / 2, j * 16 + ( 16 - size ) / 2, size, size, transitionColor );
				} break;

			case 1: {
					final int size;

					// Two bars, each up to half the height, meet at the middle.
					if( transitionDirection == 0 )
						size = screenHeight * ( transitionLength - transitionProgress ) / ( transitionLength << 1 );
					else
						size = screenHeight * transitionProgress / ( transitionLength << 1 );

					Resources.fillRect( g, 0, 0, screenWidth, size, transitionColor );
					Resources.fillRect( g, 0, screenHeight - size, screenWidth, size, transitionColor );
				} break;

			case 2: {
					final int size;

					if( transitionDirection == 0 )
						size = screenWidth * ( transitionLength - transitionProgress ) / ( transitionLength << 1 );
					else
						size = screenWidth * transitionProgress / ( transitionLength << 1 );

					Resources.fillRect( g, 0, 0, size, screenHeight, transitionColor );
					Resources.fillRect( g, screenWidth - size, 0, size, screenHeight, transitionColor );
				} break;

			case 3: {
					final int alpha;

					// With length 8, progress 2 and direction 0, alpha is 255*6/8 = 191.
					if( transitionDirection == 0 )
						alpha = 255 * ( transitionLength - transitionProgress ) / transitionLength;
					else
						alpha = 255 * transitionProgress / transitionLength;

					Resources.fillRect( g, 0, 0, screenWidth, screenHeight, ( alpha << 24 ) | ( transitionColor & 0x00FFFFFF ) );
				} break;

			case 4: {
					final int width, height;

					if( transitionDirection == 0 ) {
						// The ellipse reaches 1.5 times the screen size, which is enough to cover
						// the corners once fully grown.
						width = screenWidth * 3 * ( transitionLength - transitionProgress ) / ( transitionLength << 1 );
						height = screenHeight * 3 * ( transitionLength - transitionProgress ) / ( transitionLength << 1 );
					} else {
						width = screenWidth * 3 * transitionProgress / ( transitionLength << 1 );
						height = screenHeight * 3 * transitionProgress / ( transitionLength << 1 );
					}

					g.setColor( transitionColor );
					g.fillArc( ( screenWidth - width ) >> 1, ( screenHeight - height ) >> 1, width, height, 0, 360 );
				} break;

			case 5: {
					int stripes = 10;
					// With height 208, stripes are 20 pixels and 200 < 208 adds an eleventh. Each
					// stripe starts j steps later and fills over length minus stripes steps.
					final int stripeHeight = screenHeight / 10;

					if( stripeHeight * 10 < screenHeight )
						++stripes;

					for( int j = 0; j <= stripes; j++ ) {
						final int filled = stripeHeight * ( transitionProgress - j ) / ( transitionLength - stripes );

						if( transitionDirection == 0 )
							Resources.fillRect( g, 0, j * stripeHeight + filled, screenWidth, stripeHeight - filled, transitionColor );
						else
							Resources.fillRect( g, 0, j * stripeHeight, screenWidth, filled, transitionColor );
					}
				} break;

			case 6: {
					int stripes = 10;
					final int stripeWidth = screenWidth / 10;

					if( stripeWidth * 10 < screenWidth )
						++stripes;

					for( int j = 0; j <= stripes; j++ ) {
						final int filled = stripeWidth * ( transitionProgress - j ) / ( transitionLength - stripes );

						if( transitionDirection == 0 )
							Resources.fillRect( g, j * stripeWidth + filled, 0, stripeWidth - filled, screenHeight, transitionColor );
						else
							Resources.fillRect( g, j * stripeWidth, 0, filled, screenHeight, transitionColor );
					}
				} break;

			case 7: {
					final int frameWidth = sprites.imageWidth(2);
					final int currentWidth;

					// Two copies of image 2 slide inward from the left and right edges of the
					// 176-pixel area as currentWidth grows.
					if( transitionDirection == 0 )
						currentWidth = frameWidth * ( transitionLength - transitionProgress ) / transitionLength;
					else
						currentWidth = frameWidth * transitionProgress / transitionLength;

					sprites.drawFrameCropped( g, 2, offsetX + currentWidth - frameWidth, 0, frameWidth, screenHeight, 0 );
					sprites.drawFrameCropped( g, 2, offsetX + 176 - currentWidth, -33, frameWidth, screenHeight + 33, 2 );
				} break;

			default:
				// Types with no drawing case, including -1, finish at once.
				transitionProgress = transitionLength;

			}

			// With length 8 and step 3, progress runs 0, 3, 6, 9, and the transition ends after
			// the frame drawn at 9.
			if( transitionProgress >= transitionLength )
				transitioning = false;
			else
				transitionProgress += transitionStep;
		}
	}

	public final void hideNotify() {
		// Marks the game as paused before forwarding the notice to the current screen.
		Resources.paused = true; 
		
		if( currentScreen != null )
				currentScreen.hideNotify();
	}

	public final void showNotify() {
		// Keys held while the canvas was hidden would otherwise stay set, since no release event
		// may arrive.
		clearInput();

		if( currentScreen != null )
			currentScreen.showNotify();
	}
}
