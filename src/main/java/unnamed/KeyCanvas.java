/*
 * Turns device key events into flags in the MIDlet's keyStates array and hands painting to the
 * MIDlet's render. handleKey maps a key code to a slot using keyLayout, the soft-key codes and
 * game actions; a press sets the slot and clears its keysReleased entry, while a release only
 * marks it. refresh clears only the slots marked released, then repaints, so a key pressed and
 * released before the next refresh still reads as pressed once.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sample.SampleMIDlet;

public class KeyCanvas extends FullCanvas implements GameData
{
	public final SampleMIDlet midlet;
	
	public boolean keysReleased[ ];
	public static int screenWidth;
	public static int screenHeight;
	public byte keyLayout;
	
	public KeyCanvas( SampleMIDlet midlet )
	{
		this.midlet = midlet;
		
		screenWidth = getWidth( );
		screenHeight = getHeight( );
		
		keysReleased = new boolean[ NUM_KEYS ];
		// At start every key counts as released.
		for( int i = 0; i < NUM_KEYS; ++i ) keysReleased[ i ] = true;
	}
	
	public void paint( Graphics g )
	{
		try {
			midlet.render( g );
		}
		catch( Exception e ) {
			e.printStackTrace( );
		}
	}
	
	public void refresh( )
	{
		for( int i = 0; i < NUM_KEYS; ++i )
		{
			if( keysReleased[ i ] ) midlet.keyStates[ i ] = false;
		}
		repaint( );
	}
	
	public void handleKey( int keyCode, boolean pressed )
	{
		int k = -1;
		
		if( keyLayout == KEYLAYOUT_1234456789 )
		{
			if( keyCode >= '0' && keyCode <= '9' )
				k = keyCode - '0';
			else if( keyCode == '#' )
				k = 11;
			else if( keyCode == '*' )
				k = 10;
		}
		else if( keyLayout == KEYLAYOUT_123123789456 )
		{
			// Indexed by digit value: '4' gives convert[4] = 1 and '0' gives convert[0] = 8.
			final byte[ ] convert = { 8, 1, 2, 3, 1, 2, 3, 4, 5, 6 };
			if( keyCode >= '0' && keyCode <= '9' )
				k = convert[ keyCode - '0' ];
			else if( keyCode == '#' )
				k = 9;
			else if( keyCode == '*' )
				k = 7;
		}
		
		// soft keys
		if( keyCode == -7 )
			k = 13;
		else if( keyCode == -6 )
			k = 12;
		
		// Digits that no key layout mapped
		if( k == -1 )
		{
			// Reached for digits only when keyLayout matches neither layout constant, since each
			// of those layouts maps every digit.
			if( keyCode == '0' )
				k = 3;
			else if( keyCode == '1' )
				k = 1;
			else if( keyCode == '2' )
				k = 4;
			else if( keyCode == '3' )
				k = 4;
			else if( keyCode == '4' )
				k = 7;
			else if( keyCode == '5' )
				k = 8;
			else if( keyCode == '6' )
				k = 8;
			else if( keyCode == '7' )
				k = 9;
			else if( keyCode == '8' )
				k = 6;
			else if( keyCode == '9' )
				k = 6;
		}
		
		if( k == -1 )
		{
			int ga = getGameAction( keyCode );
			if( keyLayout == KEYLAYOUT_1234456789 )
			{
				if( ga == UP )
					k = 2;
				else if( ga == DOWN )
					k = 8;
				else if( ga == RIGHT )
					k = 6;
				else if( ga == LEFT )
					k = 4;
				else if( ga == FIRE )
					k = 5;
			}
			else
			{
				// In any layout other than KEYLAYOUT_1234456789, every direction and fire share
				// slot 2.
				if( ga == UP || ga == RIGHT || ga == DOWN || ga == LEFT
						|| ga == FIRE )
					k = 2;
			}
		}
		
		if( k != -1 )
		{
			if( pressed ) midlet.keyStates[ k ] = true;
			// A release leaves keyStates set; refresh clears it later.
			keysReleased[ k ] = !pressed;
		}
	}
	
	public void keyPressed( int keyCode )
	{
		handleKey( keyCode, true );
	}
	
	public void keyReleased( int keyCode )
	{
		handleKey( keyCode, false );
	}
	
	public void hideNotify( )
	{
		// Only raises a flag on the game object.
		midlet.game.saveRequested = true;
	}
}
