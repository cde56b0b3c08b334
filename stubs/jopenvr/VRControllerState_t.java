// Stand-in for jopenvr's controller state struct (see JOpenVRLibrary); the game only creates one.
package jopenvr;

public class VRControllerState_t {
}
