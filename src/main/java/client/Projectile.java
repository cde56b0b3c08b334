/*
 * A shot fired by a Ship: the constructor draws a charge from its owner, and onHit, given the
 * struck triangle, the surface normal and the hit ship, picks a reaction from ship.type. Depending
 * on the type, it marks the triangle as hit, plays an OpenAL source, counts the ship's frames down
 * and calls onCollision when they run out, or bounces the shot off through reflect. Shared state
 * lives in Aeon: the sound sources, the local ship and its boostFactor.
 */
package client;

import org.lwjgl.openal.AL10;
import org.lwjgl.util.vector.Vector3f;

public final class Projectile extends Emitter {
    float baseVolume;
    /**
     * Velocity after the last bounce, scaled by 15; set only by reflect and null until then.
     */
    Vector3f reflection;

    /**
     * Energy carried by the shot: up to 10 drawn from the owner for variant 0, a flat 25
     * otherwise.
     */
    int charge;

    float pitch;

    public Projectile(Ship owner) {
        super(0);

        baseVolume = Aeon.dragRate;
        pitch = 1.0F;

        this.owner = owner;

        position = new Vector3f();
        velocity = new Vector3f();

        if (owner.variant == 0) {
            // Charge grows with the owner's share of Ship.limit, is capped at 10 and is truncated;
            // e.g. distance at 0.37 of limit gives 3.7, cast to 3, which is then deducted from
            // distance.
            int c = (int) Math.min(10.0F * (owner.distance / Ship.limit), 10.0F);

            owner.distance -= c;

            charge = c;
        }
        else {
            charge = 25;
        }
    }

    @Override
    public final void onHit(int triangle, Emitter emitter, Ship ship, Vector3f pointOfIntersection, long time) {
        // Type 7 counts every hit, with no angle test.
        if (ship.type == 7) {
            ship.hitFlags[triangle] = 1;
            ship.hitCounts[triangle] = 0;
            ship.mode = 1;
            ship.shots = 0;
            // Set whenever a hit is taken rather than bounced; reflect leaves it untouched.
            played = true;

            if (ship.type == 3) {
                AL10.alSource(Aeon.soundSources.get(3), AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer, position));
                AL10.alSource(Aeon.soundSources.get(3), AL10.AL_VELOCITY, Aeon.fillVectors(Aeon.localShip.velocityBuffer, velocity));
                AL10.alSourcef(Aeon.soundSources.get(3), AL10.AL_PITCH, Aeon.localShip.boostFactor);

                if (Aeon.soundEnabled) AL10.alSourcePlay(Aeon.soundSources.get(3));
            }
            else {
                AL10.alSource(Aeon.soundSources.get(16), AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer, position));
                AL10.alSource(Aeon.soundSources.get(16), AL10.AL_VELOCITY, Aeon.fillVectors(Aeon.localShip.velocityBuffer, velocity));
                AL10.alSourcef(Aeon.soundSources.get(16), AL10.AL_PITCH, Aeon.localShip.boostFactor);

                if (Aeon.soundEnabled) AL10.alSourcePlay(Aeon.soundSources.get(16));
            }

            // Only hits whose shooter has the local ship's kind lower frames, and the collision
            // call below needs the same condition.
            if (emitter.owner.kind == Aeon.localShip.kind) ship.frames--;

            if (ship.frames <= 0 && emitter.owner.kind == Aeon.localShip.kind) {
                ship.onCollision(ship, emitter);

                return;
            }
        }
        else if (ship.type == 3 || ship.type == 5) {
            // The hit normal arrives as pointOfIntersection; the angle is in radians, so above 2.5
            // (about 143 degrees) the shot meets the surface nearly head-on, and anything
            // shallower glances off.
            float angle = Vector3f.angle(pointOfIntersection, velocity);

            // Every hit on these types jitters the shared boostFactor by a random step of either
            // sign, then clamps it to 1.0 to 1.2; that factor is the pitch used for the hit and
            // bounce sounds.
            Aeon.localShip.boostFactor += Aeon.randomScale(0.02F) * (Aeon.random.nextBoolean() ? 1 : -1);

            if (Aeon.localShip.boostFactor < 1.0F) Aeon.localShip.boostFactor = 1.0F;
            if (Aeon.localShip.boostFactor > 1.2F) Aeon.localShip.boostFactor = 1.2F;

            if (angle > 2.5) {
                ship.hitFlags[triangle] = 1;
                ship.hitCounts[triangle] = 0;
                ship.mode = 1;
                ship.shots = 0;
                played = true;

                if (ship.type == 3) {
                    AL10.alSource(Aeon.soundSources.get(3), AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer, position));
                    AL10.alSource(Aeon.soundSources.get(3), AL10.AL_VELOCITY, Aeon.fillVectors(Aeon.localShip.velocityBuffer, velocity));
                    AL10.alSourcef(Aeon.soundSources.get(3), AL10.AL_PITCH, Aeon.localShip.boostFactor);

                    if (Aeon.soundEnabled) AL10.alSourcePlay(Aeon.soundSources.get(3));
                }
                else {
                    AL10.alSource(Aeon.soundSources.get(16), AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer, position));
                    AL10.alSource(Aeon.soundSources.get(16), AL10.AL_VELOCITY, Aeon.fillVectors(Aeon.localShip.velocityBuffer, velocity));
                    AL10.alSourcef(Aeon.soundSources.get(16), AL10.AL_PITCH, Aeon.localShip.boostFactor);

                    if (Aeon.soundEnabled) AL10.alSourcePlay(Aeon.soundSources.get(16));
                }

                // A shooter with a variant above 0 costs the target 5 frames per hit, otherwise 1.
                if (emitter.owner.kind == Aeon.localShip.kind) {
                    if (emitter.owner.variant > 0) {
                        ship.frames -= 5;
                    }
                    else {
                        ship.frames--;
                    }
                }

                // Type 3 loses frames too, but only type 5 reaches onCollision here.
                if (ship.frames <= 0 && emitter.owner.kind == Aeon.localShip.kind && ship.type == 5) {
                    ship.onCollision(ship, emitter);

                    return;
                }
            }
            else {
                reflect(pointOfIntersection);
            }
        }
        else if (ship.type == 1 || ship.type == 6) {
            // Types 1 and 6 get no triangle marking; the hit only resets mode and shots.
            ship.mode = 1;
            ship.shots = 0;
            played = true;

            try {
                // The sound sits on the struck ship when it is the player's, else on the local
                // ship; a ship without positive speed reports Aeon.origin as its velocity.
                if (Aeon.playerId == ship.kind) {
                    AL10.alSource(Aeon.soundSources.get(3), AL10.AL_POSITION, Aeon.fillVectors(ship.positionBuffer, ship.position));
                    AL10.alSource(Aeon.soundSources.get(3), AL10.AL_VELOCITY, Aeon.fillVectors(ship.velocityBuffer, ship.speed > 0.0F ? ship.velocity : Aeon.origin));
                }
                else {
                    AL10.alSource(Aeon.soundSources.get(3), AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer, Aeon.localShip.position));
                    AL10.alSource(Aeon.soundSources.get(3), AL10.AL_VELOCITY, Aeon.fillVectors(Aeon.localShip.velocityBuffer, Aeon.localShip.speed > 0.0F ? Aeon.localShip.velocity : Aeon.origin));
                }

                AL10.alSourcef(Aeon.soundSources.get(3), AL10.AL_PITCH, 0.5F + Aeon.randomScale(0.5F));

                if (Aeon.soundEnabled) AL10.alSourcePlay(Aeon.soundSources.get(3));
            }
            catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

            // Here frames fall on every hit whoever fired, but the collision needs frames to land
            // exactly on 0 and the struck ship to be the local one; that case also resets the quip
            // timer.
            ship.frames--;

            if (ship.frames == 0 && ship.kind == Aeon.localShip.kind) {
                ship.onCollision(ship, emitter);

                Aeon.resetQuipTimer();

                return;
            }
        }
        else {
            // Any other ship type bounces without marking anything, as shallow hits on types 3 and
            // 5 do.
            reflect(pointOfIntersection);
        }
    }

    // Mirrors the velocity about the given surface normal (the normal vector is overwritten).
    private void reflect(Vector3f pointOfIntersection) {
        // Computes v minus 2(v·n)n, a true mirror only when n is unit length; e.g. v=(1,-1,0) and
        // n=(0,1,0) give dot -1, n becomes (0,-2,0) and v ends as (1,1,0).
        float dot = Vector3f.dot(velocity, pointOfIntersection);

        pointOfIntersection.x = 2 * pointOfIntersection.x * dot;
        pointOfIntersection.y = 2 * pointOfIntersection.y * dot;
        pointOfIntersection.z = 2 * pointOfIntersection.z * dot;

        Vector3f.sub(velocity, pointOfIntersection, velocity);

        // A copy is taken so that scaling by 15 leaves velocity itself unchanged.
        reflection = new Vector3f(velocity);
        reflection.scale(15);

        // The bounce sound uses source 4, placed at the projectile and pitched by boostFactor.
        AL10.alSource(Aeon.soundSources.get(4), AL10.AL_POSITION, Aeon.fillVectors(Aeon.localShip.positionBuffer, position));
        AL10.alSource(Aeon.soundSources.get(4), AL10.AL_VELOCITY, Aeon.fillVectors(Aeon.localShip.velocityBuffer, velocity));
        AL10.alSourcef(Aeon.soundSources.get(4), AL10.AL_PITCH, Aeon.localShip.boostFactor);
        
        if (Aeon.soundEnabled) AL10.alSourcePlay(Aeon.soundSources.get(4));
    }
}
