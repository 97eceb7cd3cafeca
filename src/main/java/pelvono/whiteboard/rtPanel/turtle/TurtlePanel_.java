package pelvono.whiteboard.rtPanel.turtle;

/**
 * A minimal Turtle panel interface for creating TurtlePos instances.
 */

public interface TurtlePanel_ {

    /**
     * isXy picks the point form "x@y" over the area form "left@top;right@bot".
     */
    public TurtlePos makeNewTurtlePos(String s, boolean isXy) throws TurtlePosException;
}
