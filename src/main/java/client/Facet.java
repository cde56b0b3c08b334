/*
 * Holds one coloured triangle of a mesh, parsed from text, and draws it inside a GL_TRIANGLES
 * batch that the caller has already opened. The constructor maps the type string to a kind code,
 * scales vertices for some types, averages them into a centroid and passes the facet to
 * Aeon.computeNormal. draw chooses a colour by pass and then either emits the triangle in place
 * or, when s is positive, leaves the batch to push it along its normal and spin it about its
 * centroid. In both cases the batch is left open on return.
 */
package client;

import static org.lwjgl.opengl.GL11.*;

import org.lwjgl.util.vector.Vector3f;

final class Facet {
    float red;
    float green;
    float blue;
    Vector3f normal = new Vector3f();
    Vector3f center = new Vector3f();
    Vector3f vertices[] = new Vector3f[3];
    private int frame;
    private boolean flash;
    private int kind;

    /**
     * Vertices are separated by runs of exactly three whitespace characters and coordinates by
     * one, so more than three vertex tokens overflow the array. Scaling is applied before summing,
     * so the centroid is in scaled space.
     */
    public Facet(String type, String vertexData, float r, float g, float b) {
        if (type.equals("ship") || type.equals("drone")) kind = 1;
        if (type.equals("boulder") || type.equals("shield")) kind = 5;
        if (type.equals("core")) kind = 7;
        if (type.equals("enemy")) kind = 3;
        if (type.equals("mother")) kind = 2;
        String vertexTokens[] = vertexData.split("\\s{3}");
        for (int i = 0; i < vertexTokens.length; i++) {
            String coordinateTokens[] = vertexTokens[i].split("\\s");
            vertices[i] = new Vector3f();
            vertices[i].x = Float.parseFloat(coordinateTokens[0]);
            vertices[i].y = Float.parseFloat(coordinateTokens[1]);
            vertices[i].z = Float.parseFloat(coordinateTokens[2]);
            if (type.equals("enemy")) vertices[i].scale(4f);
            if (type.equals("shield")) vertices[i].scale(3f);
            if (type.equals("core")) vertices[i].scale(2f);
            Vector3f.add(center, vertices[i], center);
        }
        // Exact only for three vertices: (0,0,0), (3,0,0) and (0,3,0) sum to (3,3,0), giving a
        // centre of (1,1,0).
        center.scale(0.33333333333f); // 1/3
        red = r;
        green = g;
        blue = b;
        if (type.equals("enemy")) {
            // Exact float equality, so the caller must pass these literal float values for the
            // facet to be registered.
            if (r == 0 && g == 0.3f && b == 0.3f) {
                Aeon.shipMeshes[Aeon.shipMeshCount++] = this;
            }
        }
        // Called last, once vertices and center are filled in.
        Aeon.computeNormal(this);
    }

    /**
     * f is compared by colour so that glColor is skipped when it matches; the triangle then keeps
     * the current GL colour. shipType 7 or 8 switches to translucent colours.
     */
    public final void draw(Facet f, int pass, float s, int shipType) {
        if (pass == 1) {
            if (flash) {
                if (shipType != 8 && shipType != 7) {
                    glColor3f(1, 1, 0);
                } else {
                    glColor4f(1, 1, 0, kind == 8 ? 0.15f : 0.35f);
                }
            } else {
                if (shipType != 8 && shipType != 7) {
                    glColor3f(1, 0, 0);
                } else {
                    glColor4f(1, 0, 0, kind == 8 ? 0.15f : 0.35f);
                }
            }
        } else if (pass == 2 || f.red != red || f.green != green || f.blue != blue) {
            if (shipType != 8 && shipType != 7) {
                glColor3f(red, green, blue);
            } else {
                glColor4f(red, green, blue, kind == 8 ? 0.15f : 0.35f);
            }
        }
        // Offset and angle grow with s: kind 1 at s=20 moves by normal*2 and turns 40 degrees,
        // while kind 3 at s=20 moves by normal*200 and turns 20 degrees.
        if (s > 0) {
            Vector3f offset = new Vector3f(normal.x, normal.y, normal.z);
            if (kind == 7 || kind == 2) offset.scale(s);
            if (kind == 1) offset.scale(s / 10f);
            if (kind == 5) offset.scale(s * 5);
            if (kind == 3) offset.scale(s * 10);
            // Matrix calls are not allowed between glBegin and glEnd, so the caller's batch is
            // closed here and reopened afterwards.
            glEnd();
            glPushMatrix();
            if (kind == 1 || kind == 7 || kind == 3 || kind == 2 || kind == 5) {
                glTranslatef(offset.x, offset.y, offset.z);
            }
            // Translating to the centre, rotating and translating back spins the triangle about
            // its own centroid.
            glTranslatef(center.x, center.y, center.z);
            if (kind == 1 || kind == 7 || kind == 2) glRotatef(s * 2, 1, 1, 1);
            if (kind == 5 || kind == 3) glRotatef(s, 1, 1, 1);
            glTranslatef(-center.x, -center.y, -center.z);
            glBegin(GL_TRIANGLES);
            glNormal3f(normal.x, normal.y, normal.z);
            glVertex3f(vertices[0].x, vertices[0].y, vertices[0].z);
            glVertex3f(vertices[1].x, vertices[1].y, vertices[1].z);
            glVertex3f(vertices[2].x, vertices[2].y, vertices[2].z);
            glEnd();
            glPopMatrix();
            glBegin(GL_TRIANGLES);
        } else {
            glNormal3f(normal.x, normal.y, normal.z);
            glVertex3f(this.vertices[0].x, this.vertices[0].y, this.vertices[0].z);
            glVertex3f(this.vertices[1].x, this.vertices[1].y, this.vertices[1].z);
            glVertex3f(this.vertices[2].x, this.vertices[2].y, this.vertices[2].z);
        }
        // toggle the highlight colour: short while flashing, longer while not
        if (frame > (flash ? 1 : 3)) {
            flash = !flash;
            frame = 0;
        }
        frame++;
    }

    @Override
    public final String toString() {
        return vertices[0] + " " + vertices[1] + " " + vertices[2];
    }
}
