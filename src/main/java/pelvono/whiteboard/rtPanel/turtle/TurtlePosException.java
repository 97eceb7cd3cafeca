package pelvono.whiteboard.rtPanel.turtle;

/**
 * Custom exception from TurtlePos
 */

public class TurtlePosException
        extends Exception {


    //------------------------------------------------------------------------------------------------

    public TurtlePosException(String s) {
        // Carries the message built in TurtlePos.parse for a malformed string.
        super(s);
    }


}
