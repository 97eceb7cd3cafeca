package pelvono.whiteboard.rtPanel.turtle;

/**
 * Custom exception from TurtlePos
 */

public class TurtlePosException
        extends Exception {


    //------------------------------------------------------------------------------------------------

    public TurtlePosException(String s) {
        // Carries the field-count message built in TurtlePos.parse.
        super(s);
    }


}
