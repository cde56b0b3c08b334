package client;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Controller;
import org.lwjgl.input.Controllers;

/**
 * The "Controller Thread": reads the first gamepad into Aeon's input latches while the game runs.
 */
class GamepadPoller implements Runnable {

    // button 0 attack (like A), 1 speed (like S), 2 boost (like W), 3 recenter (like R); O swaps 0 and 1

    private static final float STICK_THRESHOLD = 0.5f;

    // the latches are static fields of Aeon
    GamepadPoller( Aeon game ) {
    }

    public void run() {
        try {
            Controllers.create();
        } catch (LWJGLException | Error e) {
            System.out.println("No gamepad: " + e);
            return;
        }

        Controller pad = null;
        for ( int i = 0; i < Controllers.getControllerCount() && pad == null; i++ ) {
            if ( Controllers.getController(i).getButtonCount() > 0 ) {
                pad = Controllers.getController(i);
            }
        }
        if ( pad == null ) {
            System.out.println("No gamepad.");
            return;
        }
        System.out.println("Gamepad: " + pad.getName());

        while ( Aeon.running ) {
            pad.poll();
            // nobody reads the event queue
            Controllers.clearEvents();

            Aeon.fireLatch = pressed(pad, Aeon.swapControls ? 1 : 0);
            Aeon.thrustLatch = pressed(pad, Aeon.swapControls ? 0 : 1);
            Aeon.boostLatch = pressed(pad, 2);
            Aeon.recenterLatch = pressed(pad, 3);

            // the stick or the hat
            Aeon.leftLatch = pad.getXAxisValue() < -STICK_THRESHOLD || pad.getPovX() < 0;
            Aeon.rightLatch = pad.getXAxisValue() > STICK_THRESHOLD || pad.getPovX() > 0;
            Aeon.upLatch = pad.getYAxisValue() < -STICK_THRESHOLD || pad.getPovY() < 0;
            Aeon.downLatch = pad.getYAxisValue() > STICK_THRESHOLD || pad.getPovY() > 0;

            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean pressed( Controller pad, int button ) {
        return button < pad.getButtonCount() && pad.isButtonPressed(button);
    }
}
