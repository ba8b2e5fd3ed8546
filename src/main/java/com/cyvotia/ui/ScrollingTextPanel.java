/*
 * Shows short text lines as a screen overlay, each line a text node attached to a parent node and
 * placed by pixel offsets. Each slot keeps its text, a visible flag and a lifetime in parallel
 * arrays indexed by line number, all sized by createTextNodes, which the constructors call before
 * any other use. Callers write lines directly, by a round-robin cursor, or through a scrolling
 * history block, and tick counts down timed lines and hides them when they expire.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.cyvotia.control.SimScene;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.Text;
import com.jme.scene.state.ZBufferState;

public class ScrollingTextPanel
{
    /**
     * Number of line slots; the array sizes and every bounds check use it.
     */
    int lineCount = 20;

    FlightModel context = null;
    Node parentNode = null;
    int cursor = 0;

    Text textNodes[] = null;
    String texts[] = null;
    boolean visible[] = null;
    /**
     * Lifetime -1 means no timer, above 0 means counting down, and exactly 0 means expired, so the
     * next tick hides the line.
     */
    float lifetimes[] = null;
    Vector3f position = new Vector3f( 0, 0, 0 );

    public static final int LINE_0 = 0;
    public static final int LINE_1 = 1;
    public static final int LINE_2 = 2;
    public static final int LINE_3 = 3;
    public static final int LINE_4 = 4;
    public static final int LINE_5 = 5;
    public static final int LINE_6 = 6;
    public static final int LINE_7 = 7;
    public static final int LINE_8 = 8;
    public static final int LINE_9 = 9;

    public static final int xOffsets[] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int yOffsets[] = new int[] { 0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180 };


    int historySize = 10;
    int historyFirstLine = LINE_4;
    /**
     * Newest entry sits at index 0; entries not yet pushed stay null until shifted down, when they
     * become empty strings.
     */
    String history[] = new String[ historySize ];

    public ScrollingTextPanel( FlightModel context )
    {
        this.context = context;
        this.parentNode = context.app.textNode;
        createTextNodes();
    }

    public ScrollingTextPanel( FlightModel context, int lineCount, Node parent )
    {
        this.context = context;
        this.lineCount = lineCount;
        this.parentNode = parent;
        createTextNodes();
    }

    public void createTextNodes()
    {
        // Every slot starts culled with empty text, hidden and with no timer, so the first
        // non-empty text reveals it.
        textNodes = new Text[ lineCount ];
        texts = new String [ lineCount ];
        visible = new boolean[ lineCount ];
        lifetimes = new float[ lineCount ];

        // The depth test always passes, so the text is drawn over the scene.
        ZBufferState zBuf = SimScene.renderer.createZBufferState();
        zBuf.setFunction(ZBufferState.TestFunction.Always);
        zBuf.setEnabled(true);

        for (int i = 0; i < lineCount; i++ )
        {
            textNodes[i] = Text.createDefaultTextLabel( "TextNode " + i );
            textNodes[i].setCullHint( Spatial.CullHint.Always );
            textNodes[i].setTextureCombineMode(Spatial.TextureCombineMode.Replace);
            textNodes[i].setLightCombineMode(Spatial.LightCombineMode.Off);

            textNodes[i].setRenderState( zBuf );
            textNodes[i].updateRenderState();

            parentNode.attachChild( textNodes[i] );

            texts[i] = "";
            lifetimes[i] = -1;
            visible[i] = false;
        }
    }

    public void showLineFor( int line, int x, int y, String text, float lifetime )
    {
        // Don't change a line already on its path to death.
        if ( lifetimes[line] > 0 )
        {
            return;
        }

        setLineAt( line, x, y, text );
        // Set after setLineAt because revealing a line resets its lifetime to -1. A lifetime of 0
        // hides the line on the next tick, and a negative one leaves it shown with no timer.
        lifetimes[line] = lifetime;
    }

    public void setLineFor( int line, String text, float lifetime )
    {
        // Don't change a line already on its path to death.
        if ( lifetimes[line] > 0 )
        {
            return;
        }

        setLineAt( line, xOffsets[line], yOffsets[line], text );
        lifetimes[line] = lifetime; 
    }

    public void setLine( int line, String text )
    {
        setLineAt( line, xOffsets[line], yOffsets[line], text );
    }

    public void addLine( int x, int y, String text )
    {
        setLineAt( nextCursor(), x, y, text );
    }

    public void setLineAt( int line, int x, int y, String text )
    {
        if ( line >= lineCount )
        {
            return;
        }
        if ( line < 0 )
        {
            return;
        }

        position.x = x;
        if ( context.maxThrottle == 1.0f )
        {
            position.y = y + 0;
        }
        else
        {
            position.y = y;
        }
        // Position is applied even when the text is unchanged, so a line can be moved without
        // reprinting.
        textNodes[line].setLocalTranslation( position );      

        // Only change the text if it's different.
        if ( texts[line].equals( text ) )
        {
            return;
        }

        // Only a changed text reveals the line, so writing an empty string to a hidden line leaves
        // it hidden.
        textNodes[line].print( text );
        texts[line] = text;
        revealLine( line );
    }   

    public void tick( float dt )
    {
        for ( int i = 0; i < lineCount; i++ )
        {
            if ( lifetimes[i] > 0 )
            {
                // With lifetime 2 and ticks of 0.5 the values run 1.5, 1.0, 0.5, 0 and the line
                // hides; a tick of 0.7 from 0.5 gives -0.2, clamped to 0 so the equality test
                // below still catches it.
                lifetimes[i] -= dt;
                if ( lifetimes[i] < 0 )
                {
                    lifetimes[i] = 0;
                }
            }

            if ( lifetimes[i] == 0 )
            {
                hideLine( i );
            }
        }

    }

    public void revealLine( int line )
    {
        if ( line >= lineCount )
        {
            return;
        }
        if ( line < 0 )
        {
            return;
        }

        if ( visible[line] ) 
        {
            return;
        }

        textNodes[line].setCullHint( Spatial.CullHint.Never );
        textNodes[line].updateGeometricState( 0, true );
        textNodes[line].updateRenderState();
        visible[line] = true;
        lifetimes[line] = -1; 
    }

    /**
     * Unlike revealLine this has no bounds check, so the line must lie in 0 to lineCount-1.
     */
    public void hideLine( int line )
    {
        if ( !visible[line] )
        {
            return;
        }

        textNodes[line].print("");
        textNodes[line].setCullHint( Spatial.CullHint.Always );
        texts[line] = "";
        visible[line] = false;
        lifetimes[line] = -1;
    }

    /**
     * Hands out slots in turn: with 20 lines a cursor of 19 returns 19 and wraps to 0.
     */
    private int nextCursor()
    {
        int result = cursor;
        cursor++;

        if ( cursor >= lineCount )
        {
            cursor = 0;
        }

        return result;
    }

    /**
     * Out-of-range values reset to 0 rather than to the nearest end, so 25 and -3 both give 0.
     */
    public void setCursor( int cursor )
    {
        this.cursor = cursor;

        if ( this.cursor >= lineCount )
        {
            this.cursor = 0;
        }
        if ( this.cursor < 0 )
        {
            this.cursor = 0;
        }
    }

    public int getCursor()
    {
        return cursor;
    }

    // Shifts the history down one slot, puts the new value first and shows
    // the entries oldest-first on the history lines.
    public void pushHistory( String newValue )
    {
        try
        {
            for ( int i = historySize - 1; i > 0; i-- )
            {
                history[ i ] = history[ i - 1 ];
                if ( history[ i ] == null )
                {
                    history[ i ] = "";
                }
            }
            history[ 0 ] = newValue;

            for ( int i = 0; i < historySize; i++ )
            {
                setLineAt( historyFirstLine + i, xOffsets[ i + historyFirstLine ], yOffsets[ i + historyFirstLine ], history[ historySize - 1 - i ] );
            }
        }
        catch ( Exception ex )  {  }
    }

    public void clearHistoryLines()
    {
        try
        {
            for ( int i = 0; i < historySize; i++ )
            {
                hideLine( historyFirstLine + i );
            }
        }
        catch ( Exception ex ) {  }
    }
}
