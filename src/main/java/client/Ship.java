/*
 * Simulates and draws one ship-like entity whose type value picks its collision response, respawn
 * rule and mesh drawing. update(long) is the per-step driver: it ticks the sound and cooldown
 * timers, respawns once cooldown passes a type-dependent threshold, ramps speed, pitch and roll
 * toward their inputs, turns the velocity/up/side frame, moves the position, samples the trail and
 * refills matrixBuffer from rotation. onHit, onCollision and onAttached react to contacts by
 * reflecting velocity, resetting through resetAt, or raising cooldown and playing an OpenAL
 * source. render draws the meshes for the type, either from a display list or as immediate
 * triangles, and advances the shots and hitCounts counters when asked to count a frame.
 */
package client;

import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Quaternion;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Player or projectile ship. The type field from Emitter picks collision handling, respawn timing
 * and drawing; update(long) advances motion once per call, scaled by time.
 */
public final class Ship
extends Emitter
{
    /**
     * Read by each new ship's distance initializer, so changing it affects only ships constructed
     * afterwards.
     */
    static int limit = 1000;
    /**
     * Refilled at the end of every update from rotation through toMatrix; the position(0) after
     * each put lets the next put of 16 floats fit and lets readers start at the first element.
     */
    public FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    public FloatBuffer boundsBuffer = BufferUtils.createFloatBuffer(6);
    /**
     * up, side and velocity form the ship's local frame; update rebuilds them each step and
     * updateAxes derives them from rotation.
     */
    public Vector3f up;
    public Vector3f side;
    /**
     * When kind is negative and this is non-null, update moves the ship along drift instead of
     * velocity and records no trail.
     */
    public Vector3f drift;
    /**
     * Signed steering inputs: the sign picks the ramp direction in update, and the magnitude
     * divided by turnDivisor caps pitchSpeed or rollSpeed for the step.
     */
    public float pitchInput;
    public float rollInput;
    /**
     * Distance moved per update along velocity or drift; clamped to maxRate*time while thrusting
     * and bled off when thrust is zero or less.
     */
    public float speed;
    /**
     * Used as the per-time speed cap in update; a value equal to Aeon.boostThreshold marks boost
     * mode, which raises acceleration and can swap the cap for Aeon.baseThrust.
     */
    public float thrust;
    public int stage;
    /**
     * Orientation, multiplied by the roll and pitch steps each update and renormalised;
     * matrixBuffer is built from it.
     */
    public Quaternion rotation;
    String suffix = "0";
    String prefix = "0";
    /**
     * Recent trail samples; update adds at most one and drops the oldest when the size passes 10,
     * and respawn clears it for types 1 and 6.
     */
    Vector<TrailPoint> trailPoints;
    Queue pendingEvents;
    boolean gunToggle;
    /**
     * Mode handed to each mesh draw; render turns a 1 back into 0 once shots exceeds Aeon.fps
     * while cooldown is zero.
     */
    int mode;
    /**
     * Nonzero makes types 1 and 6 draw with mesh set 9 instead of their own set.
     */
    int variant;
    /**
     * Counted up by render when countFrame is true; nothing in this class resets it.
     */
    int shots;
    /**
     * The constructor sets 1; larger values shrink the speed term in turnDivisor, so speed damps
     * turning less.
     */
    int weight;
    /**
     * Counts updates down; a trail point is stored when it is negative and cooldown is zero, then
     * it is reloaded from time.
     */
    private int trailTimer;
    int counter = 0;
    /**
     * Zero means active. Any positive value makes update grow it with time, and passing the type's
     * threshold respawns the ship and sets it back to 0.
     */
    float cooldown;
    /**
     * Starts at 999, one below limit. update only switches to the boosted thrust cap once this
     * falls to Aeon.boostDistance or below.
     */
    float distance = limit-1;
    /**
     * Per-step turn angles in radians, applied through cos and sin to the frame and as quaternion
     * angles.
     */
    float rollSpeed;
    float pitchSpeed;
    float energy = 0.9f;
    float pitch = 0.9f;
    float boostFactor = 1.1f;
    /**
     * Set to 3 or 30 by the constructor, resetAt and respawn; onHit sets the source ship's value
     * to 0.
     */
    int frames = 3;
    /**
     * resetAt writes its id argument into the local ship's value.
     */
    long timestamp;
    /**
     * Together these debounce the impact sound: onHit plays only for an id other than
     * lastSoundKey, and update counts soundTimer down and clears the key when it reaches 0; -1
     * means idle.
     */
    private int lastSoundKey = -1;
    private int soundTimer = -1;
    /**
     * Armed when the player's ship reaches the boost cap; the next coasting update plays source 18
     * for the player and clears it.
     */
    private boolean thrustSoundPending;
    /**
     * Set once source 7 plays on entering the boosted cap, so the sound does not replay while it
     * stays set.
     */
    boolean soundPlayed;
    /**
     * Switches rollSpeed from rolling about velocity to yawing about up, both in the frame update
     * and in the quaternion step.
     */
    public boolean flipped;
    /**
     * Per-part state indexed like Aeon.meshes[type], so a mesh set may have at most 300 parts. A
     * flag of 1 marks a struck part, and its count decides when the flag is cleared.
     */
    int[] hitCounts;
    int[] hitFlags;

    /**
     * Builds the local frame and collections; the id picks per-type defaults, with 3 setting kind
     * to -1 and 5 or 7 raising frames to 30. The other constructor assigns kind afterwards, so the
     * -1 survives only when this constructor is called directly.
     */
    public Ship(int id,float x, float y, float z)
    {
        super(id);
        this.weight = 1;
        initVectors(x, y, z);
        this.trailPoints = new Vector<TrailPoint>();
        this.pendingEvents = new ConcurrentLinkedQueue();
        switch(id)
        {
            case 3:
                this.kind = -1L;
                break;
            case 5:
                this.frames = 30;
                break;
            case 7:
                this.frames = 30;
                break;
        }
        this.hitCounts = new int[300];
        this.hitFlags = new int[300];
    }

    /**
     * Allocates new objects instead of mutating the old ones, so anything still holding the
     * previous position or velocity keeps the old values. Quaternion() starts as the identity.
     */
    private void initVectors(float x, float y, float z)
    {
        this.rotation = new Quaternion();
        this.position = new Vector3f(x, y, z);
        this.velocity = new Vector3f(0.0f, 0.0f, 1.0f);
        this.up = new Vector3f(0.0f, 1.0f, 0.0f);
        this.side = new Vector3f(-1.0f, 0.0f, 0.0f);
    }

    /**
     * With damageFlag it zeroes motion state and moves the ship to the origin, and type 6 then
     * gets Aeon.applyBoost. Without it only frames becomes 30 and the ship stays where it is. In
     * both cases id is stored as the local ship's timestamp and Aeon.stateDirty is set, even when
     * this ship is not the local one.
     */
    public final void resetAt(long id, boolean damageFlag)
    {
        if (damageFlag)
        {
            this.frames = 3;
            this.thrust = 0.0f;
            this.stage = 0;
            this.speed = 0.0f;
            this.pitchInput = 0.0f;
            this.rollInput = 0.0f;
            this.initVectors(0.0f, 0.0f, 0.0f);
            if (this.type == 6)
            {
                Aeon.applyBoost(this);
            }
        } else{
            this.frames = 30;
        }
        // Sound source 20 plays at the local ship's position only for a ship sharing its kind. An
        // id of 0 suppresses it, while the -999 from the type 7 collision path is nonzero and
        // still plays.
        if (this.kind == Aeon.localShip.kind && id != 0L)
        {
                AL10.alSource(Aeon.soundSources.get(20), AL10.AL_POSITION, Aeon.fillVectors(this.positionBuffer, Aeon.localShip.position));
                AL10.alSource(Aeon.soundSources.get(20), AL10.AL_VELOCITY, Aeon.fillVectors(this.velocityBuffer, Aeon.localShip.velocity));
                AL10.alSourcef(Aeon.soundSources.get(20), AL10.AL_PITCH, 0.8f+Aeon.randomScale(0.2f));
                if (Aeon.soundEnabled) 
                {
                    AL10.alSourcePlay(Aeon.soundSources.get(20));
                }
        }
        Aeon.localShip.timestamp = id;
        Aeon.stateDirty = true;
    }

    /**
     * Dispatches on this ship's type. The ship argument is replaced by a lookup in the type 3
     * and 5 paths.
     */
    public final void onCollision(Ship ship, Emitter missile)
    {
        // Type 7 credits the missile's owner through onAttached, resets without damage, and sets
        // the owner's distance to 99, so update's boosted cap applies to the owner whenever
        // Aeon.boostDistance is 99 or more.
        if (this.type == 7 )
        {
            this.onAttached(missile.owner);
            this.resetAt(-999l,false);
            missile.owner.distance = 99.0f;
            return;
        }
        // Adding 1 makes cooldown positive, which starts update's respawn clock; the damage reset
        // also sends the ship to the origin, with the owner's kind as id.
        if ( this.type == 1 || this.type == 6)
        {
            this.cooldown += 1.0f;
            this.resetAt(missile.owner.kind, true);
            return;
        }
        else
        {
            if (this.type == 3)
            {
                // A missile of type 1 or 6 resets the ship registered under the missile's kind,
                // but only when that ship is the local one.
                if (missile.type == 1 || missile.type == 6)
                {
                    ship = (Ship)Aeon.ships.get(String.valueOf(missile.kind));
                    if (ship.kind == Aeon.localShip.kind)
                    {
                        ship.resetAt(this.kind, true);
                        Aeon.resetQuipTimer();
                    }
                    return;
                }
                // From onHit the ship argument is this same ship, so the missile is attached to
                // the ship it struck.
                missile.onAttached(ship);
                return;
            }
            else
            if (this.type == 5)
            {
                if (missile.type == 1 || missile.type == 6)
                {
                    ship = (Ship)Aeon.ships.get(String.valueOf(missile.kind));
                    if (ship.kind == Aeon.localShip.kind)
                    {
                        // Unlike the type 3 path, this resets the ship with its own kind as the
                        // id.
                        ship.resetAt(ship.kind, true);
                        Aeon.resetQuipTimer();
                    }
                    return;
                } else
                {
                    // The non-damage reset keeps the position and only sets frames to 30.
                    this.onAttached(missile.owner);
                    this.resetAt(this.kind, false);
                    return;
                }
            }
        }
    }

    /**
     * Acts only while cooldown is exactly 0, then adds 1, so repeated contacts play the sound and
     * grow distance once until update respawns the ship. n picks the sound source: 22 for type 7,
     * 17 otherwise.
     */
    @Override
    public final void onAttached(Ship ship)
    {
        int n = 17;
        if (this.cooldown == 0.0f)
        {
            if (this.type == 7)
            {
                n = 22;
            }
            else
            if (this.type == 5)
            {
                // In type 5 the other ship's distance grows by 350 while the sound index stays at
                // 17.
                ship.distance += 350.0f;
            }
            else
            if (this.type == 3)
            {
                n = 17;
            }
            this.cooldown += 1.0f;
            AL10.alSource(Aeon.soundSources.get(n), AL10.AL_POSITION, Aeon.fillVectors(this.positionBuffer, this.position));
            AL10.alSource(Aeon.soundSources.get(n), AL10.AL_VELOCITY, Aeon.fillVectors(this.velocityBuffer, this.velocity));
            AL10.alSourcef(Aeon.soundSources.get(n), AL10.AL_PITCH, 0.8f+Aeon.randomScale(0.2f));
            if (Aeon.soundEnabled) 
            {
                AL10.alSourcePlay(Aeon.soundSources.get(n));
            }
        }
    }

    /**
     * The x, y and z arguments are not passed on; type is handed over as the id, so the switch
     * keys on type. kind is assigned last.
     */
    public Ship(long kind, float x, float y, float z, int type)
    {
        this(type, 0f, 0f, 0f);
        this.kind = kind;
    }

    @Override
    public final String toString()
    {
        // Space-separated fields in a fixed order, with a fixed "0 -1 0 0" run between rotation.w
        // and type, and prefix and suffix joined by '*'. A new ship ends with "0*0".
        return
        this.kind + " " + this.pitchInput + " " + this.rollInput +
        " " + this.thrust + " " + this.stage + " " + this.position.x + 
        " " + this.position.y + " " + this.position.z + " " + this.rotation.x + 
        " " + this.rotation.y + " " + this.rotation.z + " " + this.rotation.w + " 0 -1 0 0 " + this.type + " " +this.variant+ " "  + this.prefix + "*" + this.suffix;
    }

    @Override
    public final void onHit(int id, Emitter emitter, Ship source, Vector3f normal, long time)
    {
    		float angle;
            // The angle is in radians. Because && binds before ||, the emitter-type-5 case
            // applies at any angle.
            if (((angle = Vector3f.angle(normal, this.velocity)) > 2.5f || angle < 0.1) && 
                    (source.type == 5 || source.type == 3) || (emitter.type == 5  && source.type == 3)) {
                // Head-on or grazing contacts, above 2.5 or below 0.1 radians, go to collision
                // handling instead of bouncing; for example a 3.0 radian contact on a type 3
                // source resets instead of reflecting.
                source.frames = 0;
                source.onCollision(source, emitter);
                return;
            }
            // axis comes from the unmodified normal, so it must be taken before the lines below
            // overwrite normal in place, which also changes the caller's vector.
            Vector3f axis = new Vector3f();
            Vector3f.cross(normal, this.velocity, axis);
            // Reflection v' = v − 2(v·n)n, exact only for a unit normal. Example: v=(0,0,1),
            // n=(0,0,-1) gives dot −1, normal becomes (0,0,2), and v' is (0,0,-1).
            float dot = Vector3f.dot(this.velocity,normal);
            normal.x = (normal.x*2.0f)*dot;
            normal.y = (normal.y*2.0f)*dot;
            normal.z = (normal.z*2.0f)*dot;
            Vector3f.sub(this.velocity,normal,this.velocity);
            // calculate rotation.
    		Quaternion quaternion = new Quaternion();
            // The spin angle scales with time; updateAxes then re-derives velocity, up and side
            // from the new rotation.
            quaternion.setFromAxisAngle( new Vector4f(axis.x, axis.y, axis.z, Aeon.baseDistDec * time) );
            Quaternion.mul(this.rotation, quaternion, this.rotation);
            this.updateAxes();
            if (this.lastSoundKey != id) 
            {
                AL10.alSource(Aeon.soundSources.get(12), AL10.AL_POSITION, Aeon.fillVectors(this.positionBuffer, this.position));
                AL10.alSource(Aeon.soundSources.get(12), AL10.AL_VELOCITY, Aeon.fillVectors(this.velocityBuffer, this.velocity));
                AL10.alSourcef(Aeon.soundSources.get(12), AL10.AL_PITCH, 0.9f+Aeon.randomScale(0.1f));
                if (Aeon.soundEnabled) 
                {
                    AL10.alSourcePlay(Aeon.soundSources.get(12));
                }
                this.lastSoundKey = id;
                // Counts update calls until the key is cleared; with time equal to Aeon.baseTime
                // this is 5, so the fifth update clears lastSoundKey.
                this.soundTimer = (int)(1.0f / time * Aeon.baseTime * 5.0f);
        }
    }

    /**
     * Reads the rotation's three basis vectors through Aeon helpers and transposes them: velocity,
     * negated side and up take the z, x and y components. It writes into the existing vectors.
     */
    public final void updateAxes()
    {
        Vector3f z =
            Aeon.forwardVector(this.rotation);
        Vector3f y =
            Aeon.upVector(this.rotation);
        Vector3f x =
            Aeon.sideVector(this.rotation);
        this.velocity.x = x.z;
        this.velocity.y = y.z;
        this.velocity.z = z.z;
        this.side.x = -x.x;
        this.side.y = -y.x;
        this.side.z = -z.x;
        this.up.x = x.y;
        this.up.y = y.y;
        this.up.z = z.y;
    }

    /**
     * Returns true only on the step where cooldown passed its threshold and was reset. time must
     * be nonzero, since it is a divisor in turnDivisor and in the trail and sound timers.
     */
    public final boolean update(long time)
    {
        boolean respawned = false;
        if (this.soundTimer >= 0)
        {
            this.soundTimer -= 1;
            if (this.soundTimer == 0) {
                this.lastSoundKey = -1;
            }
        }
        if (this.cooldown > 0.0f)
        {
            // Growth is linear in time. Example: starting at 1, the default threshold of 80 is
            // passed after a total time of about 1.58e9 (79 / 5e-8).
            this.cooldown = this.cooldown + 5.0E-8f * time;
        }
        int n = 80;
        // Threshold n is 80 by default and 200 for types 3 and 2, or for type 7 while the head
        // ship is cooling down.
        if (this.type == 3 || (Aeon.headShip.cooldown > 0.0f && this.type == 7))
        {
            n = 200;
        }
        if (this.type == 2)
        {
            n = 200;
        }
        // Every type gets the cooldown reset, but only types 1, 5 and 6 are moved and given new
        // frames.
        if (this.cooldown > n)
        {
            respawned = true;
            this.cooldown = 0.0f;
            if (this.type == 1)
            {
                this.initVectors(0.0f, 0.0f, 0.0f);
                this.trailPoints.clear();
                this.frames = 3;
            } else
            if (this.type == 5)
            {
                // Type 5 respawns far from the origin and keeps its trail.
                this.initVectors(100000.0f, 100000.0f, 100000.0f);
                this.frames = 30;
            } else
            if (this.type == 6)
            {
                this.initVectors(0.0f, 0.0f, 0.0f);
                Aeon.applyBoost(this);
                this.trailPoints.clear();
                this.frames = 3;
            } 
        }
        // maxRate is thrust, except that a boosting ship within Aeon.boostDistance is capped by
        // Aeon.baseThrust instead.
        float maxRate = this.thrust;
        if ( maxRate > 0.0f )
        {
            if (this.distance <= Aeon.boostDistance &&  this.thrust == Aeon.boostThreshold)
            {
                    maxRate = Aeon.baseThrust;
                    if (!this.soundPlayed)
                    {
                        AL10.alSource(Aeon.soundSources.get(7), AL10.AL_POSITION, Aeon.fillVectors(this.positionBuffer, this.position));
                        AL10.alSourcef(Aeon.soundSources.get(7), AL10.AL_PITCH, 0.9f+Aeon.randomScale(0.1f));
                        if (Aeon.soundEnabled) {
                            AL10.alSourcePlay(Aeon.soundSources.get(7));
                        }
                        this.soundPlayed = true;
                    }
                
            }
            // Reaching the cap stops the player's looping source 13 and, while boosting, arms the
            // sound that plays once thrust ends.
            if (this.speed > maxRate*time)
            {
                this.speed = maxRate*time;
                if (this.kind == Aeon.playerId && Aeon.laserLooping)
                {
                    AL10.alSourceStop(Aeon.soundSources.get(13));
                    Aeon.laserLooping = false;
                }
                if (this.kind == Aeon.playerId && !this.thrustSoundPending && this.thrust == Aeon.boostThreshold)
                {
                    this.thrustSoundPending = true;
                }
            } else
            {
                float divisor = Aeon.timeScale;
                if (this.thrust == Aeon.boostThreshold && this.speed < Aeon.baseThrust * time)
                {
                    // Dividing the divisor by 7 makes boost acceleration seven times faster until
                    // speed reaches baseThrust * time.
                    divisor = Aeon.timeScale / 7.0f;
                }
                // Below the cap, speed ramps by energyRate/divisor per unit time, so it can
                // overshoot for one step before the branch above clamps it.
                this.speed += (Aeon.energyRate / divisor) * time;
            }
        } else
        if (this.speed > 0.0f)
        {
            if (this.thrustSoundPending)
            {
                if (Aeon.playerId == this.kind)
                {
                        AL10.alSource(Aeon.soundSources.get(18), AL10.AL_POSITION, Aeon.fillVectors(this.positionBuffer, this.position));
                        AL10.alSourcef(Aeon.soundSources.get(18), AL10.AL_PITCH, 0.9f+Aeon.randomScale(0.1f));
                        if (Aeon.soundEnabled) {
                        	AL10.alSourcePlay(Aeon.soundSources.get(18));
                        }
                }
                this.thrustSoundPending = false;
            }
            // Coasting decay is three times the normal ramp and can leave speed slightly negative
            // for this step; the next coasting update then sets it to 0.
            this.speed -= (Aeon.energyRate * 3.0f / Aeon.timeScale) * time;
        } else
        {
            this.speed = 0.0f;
        }
        float pitchRate = Aeon.pitchRate;
        float turnRate = Aeon.baseTurnRate;
        // Grows with speed, so faster ships turn more slowly; a speed of 0 gives 1 and leaves the
        // full turn rate.
        float turnDivisor = 1.0f + this.speed * (1.9f / this.weight) * Aeon.worldSize / time;
        if (this.pitchInput > 0.0f) 
	{
            // Positive input ramps pitchSpeed by pitchInput/timeScale per unit time, damped by
            // turnDivisor, and holds it at the cap once reached.
            if (this.pitchSpeed >= (this.pitchInput / turnDivisor) * time)
            {
                this.pitchSpeed = (this.pitchInput / turnDivisor) * time;
            } else
            {
                this.pitchSpeed += (this.pitchInput / (Aeon.timeScale)) / turnDivisor * time;
            }
        } else
        if (this.pitchInput < 0.0f) 
	{
            if (this.pitchSpeed <= (this.pitchInput / turnDivisor) * time)
            {
                this.pitchSpeed = (this.pitchInput / turnDivisor) * time;
            } else
            {
                // Negative pitch ramps with pitchRate, not with pitchInput, so the two directions
                // can accelerate at different rates.
                this.pitchSpeed -= (pitchRate / (Aeon.timeScale)) / turnDivisor * time;
            }
        } else
        if (this.pitchSpeed > 0.0f) 
	{
            // With no input, pitch decays toward 0 and is clamped so it never crosses zero and
            // swings back.
            this.pitchSpeed -= (pitchRate / (Aeon.timeScale)) * time;
            if (this.pitchSpeed < 0.0f)
            {
                this.pitchSpeed = 0.0f;
            }
        } else
        if (this.pitchSpeed < 0.0f) 
	{
            this.pitchSpeed += (pitchRate / (Aeon.timeScale)) * time;
            if (this.pitchSpeed > 0.0f)
            {
                this.pitchSpeed = 0.0f;
            }
        } else
        {
            this.pitchSpeed = 0.0f;
        }
        // Same scheme as pitch, but the negative ramp and the decay use turnRate.
        if (this.rollInput > 0.0f)
        {
            if (this.rollSpeed >= (this.rollInput / turnDivisor) * time)
            {
                this.rollSpeed = (this.rollInput / turnDivisor) * time;
            } else
            {
                this.rollSpeed += (this.rollInput / (Aeon.timeScale)) / turnDivisor * time;
            }
        } else
        if (this.rollInput < 0.0f) 
	{
            if (this.rollSpeed <= (this.rollInput / turnDivisor) * time)
            {
                this.rollSpeed = (this.rollInput / turnDivisor) * time;
            } else
            {
                this.rollSpeed -= (turnRate / (Aeon.timeScale)) / turnDivisor * time;
            }
        } else
        if (this.rollSpeed > 0.0f) 
	{
            this.rollSpeed -= (turnRate / (Aeon.timeScale)) * time;
            if (this.rollSpeed < 0.0f)
            {
                this.rollSpeed = 0.0f;
            }
        } else
        if (this.rollSpeed < 0.0f) 
	{
            this.rollSpeed += (turnRate / (Aeon.timeScale)) * time;
            if (this.rollSpeed > 0.0f)
            {
                this.rollSpeed = 0.0f;
            }
        } else
        {
            this.rollSpeed = 0.0f;
        }
        // Rotates velocity toward up by pitchSpeed: v' = v·cos + u·sin. up is scaled in place
        // first, then rebuilt as side × v'.
        this.velocity.scale((float)Math.cos(this.pitchSpeed));
        this.up.scale((float)Math.sin(this.pitchSpeed));
        this.velocity = Vector3f.add(this.velocity, this.up, null);
        this.up = Vector3f.cross(this.side, this.velocity, null);
        this.velocity.normalise();
        this.up.normalise();
        // When flipped, rollSpeed yaws: it turns side toward velocity and rebuilds velocity from
        // up × side. Otherwise it rolls: it turns side toward up and rebuilds up.
        if (this.flipped)
        {
            this.side.scale((float)Math.cos(this.rollSpeed));
            this.velocity.scale((float)Math.sin(this.rollSpeed));
            this.side = Vector3f.add(this.side, this.velocity, null);
            this.velocity = Vector3f.cross(this.up, this.side, null);
            this.side.normalise();
            this.velocity.normalise();
        } else
        {
            this.side.scale((float)Math.cos(this.rollSpeed));
            this.up.scale((float)Math.sin(this.rollSpeed));
            this.side = Vector3f.add(this.side, this.up, null);
            this.up = Vector3f.cross(this.side, this.velocity, null);
            this.side.normalise();
            this.up.normalise();
        }
        // Drift movement skips the trail entirely, so these ships neither store nor trim trail
        // points.
        if (this.kind < 0 && this.drift != null)
        {
            Vector3f step = new Vector3f(this.drift);
            step.scale(this.speed);
            Vector3f.add(this.position, step, this.position);
        } else
        {
            // Points are stored only while not cooling down. Type 1 stores side and type 6
            // stores up; copies are made so later motion cannot move them.
            if (this.trailTimer < 0 && this.cooldown == 0.0f)
            {
                if (this.type == 1)
                {
                    this.trailPoints.add(new TrailPoint(new Vector3f(this.position), new Vector3f(this.side)));
                }
                if (this.type == 6)
                {
                    this.trailPoints.add(new TrailPoint(new Vector3f(this.position), new Vector3f(this.up)));
                }
                // Example: time = 10,000,000 reloads 5; with one decrement per update a new point
                // is stored every sixth update.
                this.trailTimer = (int) (50000000L / time);
            }
            this.trailTimer -= 1;
            Vector3f step = new Vector3f(this.velocity);
            step.scale(this.speed);
            Vector3f.add(this.position, step, this.position);
            // Trimming after the add keeps at most 10 points; Vector.remove(0) shifts the rest
            // down.
            if (this.trailPoints.size() > 10)
            {
                this.trailPoints.remove(0);
            }
        }
        // Pitch turns by -pitchSpeed about side and flipped yaw by -rollSpeed about up, opposite
        // in sign to the unflipped roll about velocity.
        Quaternion quaternion = new Quaternion();
        Quaternion quaternion1 = new Quaternion();
        if (this.flipped )
        {
            quaternion.setFromAxisAngle(new Vector4f(this.up.x, this.up.y, this.up.z, -this.rollSpeed));
        } else
        {
            quaternion.setFromAxisAngle(new Vector4f(this.velocity.x, this.velocity.y, this.velocity.z, this.rollSpeed));
        }
        quaternion1.setFromAxisAngle(new Vector4f(this.side.x, this.side.y, this.side.z, -this.pitchSpeed));
        
        // Roll (or yaw) is applied before pitch. Quaternion products do not commute, so swapping
        // these changes the result.
        Quaternion.mul(this.rotation, quaternion, this.rotation);
        Quaternion.mul(this.rotation, quaternion1, this.rotation);
        // Renormalising each step keeps floating-point error from turning rotation into a scaling
        // quaternion.
        this.rotation.normalise();
        // A fresh array each step; put copies its 16 values into matrixBuffer.
        float matrix[] = new float[16];
        Ship.toMatrix(matrix,this.rotation);
        matrixBuffer.put(matrix);
        matrixBuffer.position(0);
        return respawned;
    }

    /**
     * Writes the rotation matrix of a unit quaternion with zero translation, row by row: index 1
     * holds the row-0, column-1 term 2(xy − wz). Read column-major, as OpenGL reads matrices, it
     * gives the transposed rotation. The identity quaternion (0,0,0,1) gives the identity matrix.
     */
    public static void toMatrix(float[] matrix,Quaternion quaternion)
    {
        matrix[0] = 1.0f - 2.0f * (quaternion.y * quaternion.y + quaternion.z * quaternion.z);
        matrix[1] = 2.0f * (quaternion.x * quaternion.y - quaternion.w * quaternion.z);
        matrix[2] = 2.0f * (quaternion.x * quaternion.z + quaternion.w * quaternion.y);
        matrix[3] = 0.0f;
        
        matrix[4] = 2.0f * (quaternion.x * quaternion.y + quaternion.w * quaternion.z);
        matrix[5] = 1.0f - 2.0f * (quaternion.x * quaternion.x + quaternion.z * quaternion.z);
        matrix[6] = 2.0f * (quaternion.y * quaternion.z - quaternion.w * quaternion.x);
        matrix[7] = 0.0f;
        
        matrix[8] = 2.0f * (quaternion.x * quaternion.z - quaternion.w * quaternion.y);
        matrix[9] = 2.0f * (quaternion.y * quaternion.z + quaternion.w * quaternion.x);
        matrix[10] = 1.0f - 2.0f * (quaternion.x * quaternion.x + quaternion.y * quaternion.y);
        matrix[11] = 0.0f;
        
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
    }

    /**
     * Culling is switched off for cooling, type 7 and type 8 ships and switched back on at the end
     * for those cases or when restoreCulling is set. A display list is used only if the caller
     * asks: type 3 uses headShipList, 5 uses boulderList and 2 uses sunList, and only while mode
     * is not 1 and cooldown is zero. Types outside 1, 2, 3, 5, 6, 7 and 8 emit no geometry.
     */
    public final void render(boolean countFrame, boolean useList, boolean restoreCulling)
    {
        if (this.cooldown > 0.0f || this.type == 7 || this.type == 8)
        {
            GL11.glDisable(GL11.GL_CULL_FACE);
        }
        if (this.type == 1 || this.type == 6)
        {
            useList = false;
        }
        if ((this.type == 3 || this.type == 5  || this.type == 2) && (this.mode == 1 || this.cooldown > 0.0f))
        {
            useList = false;
        }
        if (this.type == 7 || this.type == 8)
        {
            useList = false;
        }
        // Immediate-mode drawing wraps every mesh draw below in one GL_TRIANGLES block, closed
        // after the branches.
        if (!useList)
        {
            GL11.glBegin(GL11.GL_TRIANGLES);
        }
        if (this.type == 1 || this.type == 6)
        {
            int n;
            int j;
            if (this.variant == 0)
            {
                GL11.glColor3f(Aeon.meshes[this.type][0].red, Aeon.meshes[this.type][0].green, Aeon.meshes[this.type][0].blue);
            } else
            {
                GL11.glColor3f(Aeon.meshes[9][0].red, Aeon.meshes[9][0].green, Aeon.meshes[9][0].blue);
            }
            if (countFrame)
            {
                this.shots += 1;
            }
            if (this.shots > Aeon.fps && this.cooldown == 0.0f && this.mode == 1)
            {
                this.mode = 0;
            }
            if (this.variant == 0)
            {
                // Each part is drawn with the previous part as reference, and the first part with
                // itself: j=0,n=0, then j=1,n=0, then j=2,n=1.
                for (j = n = 0; j < Aeon.meshes[this.type].length; j++, n = j == 0 ? 0 : j - 1)
                {
                    Aeon.meshes[this.type][j].draw(Aeon.meshes[this.type][n], this.mode, this.cooldown, this.type);
                }
            } else
            {
                for (j = n = 0; j < Aeon.meshes[9].length; j++, n = j == 0 ? 0 : j - 1)
                {
                    Aeon.meshes[9][j].draw(Aeon.meshes[9][n], this.mode, this.cooldown, this.type);
                }
            }
        } else
        if (this.type != 2)
        {
            if (this.type != 5 && this.type != 7 && this.type != 8)
            {
                if (this.type == 3)
                {
                    if (useList)
                    {
                        GL11.glCallList(Aeon.headShipList);
                    } else
                    {
                        GL11.glColor3f(Aeon.meshes[this.type][0].red, Aeon.meshes[this.type][0].green, Aeon.meshes[this.type][0].blue);
                        if (countFrame)
                        {
                            this.shots += 1;
                        }
                        if (this.shots > Aeon.fps && this.cooldown == 0.0f && this.mode == 1)
                        {
                            this.mode = 0;
                        }
                        int n;
                        int j = n = 0;
                        for (int i1 = 0; i1 < Aeon.meshes[this.type].length; i1++, n = i1 == 0 ? 0 : i1 - 1)
                        {
                            // j latches at the first flagged part, so later parts draw in mode 2,
                            // the flagged part in mode 1, and earlier parts with their flag of 0.
                            Aeon.meshes[this.type][i1].draw(Aeon.meshes[this.type][n], j != 0 ? 2 : this.hitFlags[i1], this.cooldown, this.type);
                            if (this.hitFlags[i1] == 1)
                            {
                                if (countFrame)
                                {
                                    this.hitCounts[i1] += 1;
                                }
                                // Example: at fps 60 the flag clears once the count exceeds 6, or
                                // 12 in VR mode, using integer division.
                                if (this.hitCounts[i1] > Aeon.fps / (Aeon.vrMode ? 5 : 10))
                                {
                                    this.hitFlags[i1] = 0;
                                }
                                j = 1;
                            }
                        }
                    }
                }
            } else
            if (useList)
            {
                GL11.glCallList(Aeon.boulderList);
            } else
            {
                if (this.type == 7 || this.type == 8)
                {
                    // Translucent draw: alpha is 0.15 for type 8 and 0.35 for type 7.
                    GL11.glColor4f(Aeon.meshes[this.type][0].red, Aeon.meshes[this.type][0].green, Aeon.meshes[this.type][0].blue, this.type == 8 ? 0.15f : 0.35f);
                } else
                {
                    GL11.glColor3f(Aeon.meshes[this.type][0].red, Aeon.meshes[this.type][0].green, Aeon.meshes[this.type][0].blue);
                }
                if (countFrame)
                {
                    this.shots += 1;
                }
                if (this.shots > Aeon.fps && this.cooldown == 0.0f && this.mode == 1)
                {
                    this.mode = 0;
                }
                int n;
                int j = n = 0;
                for (int i1 = 0; i1 < Aeon.meshes[this.type].length; i1++, n = i1 == 0 ? 0 : i1 - 1)
                {
                    // Same part-highlight pass as the type 3 branch, with the same latch on j and
                    // the same flag expiry.
                    Aeon.meshes[this.type][i1].draw(Aeon.meshes[this.type][n], j != 0 ? 2 : this.hitFlags[i1], this.cooldown, this.type);
                    if (this.hitFlags[i1] == 1)
                    {
                        if (countFrame)
                        {
                            this.hitCounts[i1] += 1;
                        }
                        if (this.hitCounts[i1] > Aeon.fps / (Aeon.vrMode ? 5 : 10))
                        {
                            this.hitFlags[i1] = 0;
                        }
                        j = 1;
                    }
                }
            }
        }
        else
        if (useList)
        {
            GL11.glCallList(Aeon.sunList);
        } else
        {
            GL11.glColor3f(Aeon.meshes[this.type][0].red, Aeon.meshes[this.type][0].green, Aeon.meshes[this.type][0].blue);
            // Type 2 always draws with mode 0 and ignores hit flags.
            for (int j = 0, n = 0; j < Aeon.meshes[this.type].length; j++, n = j == 0 ? 0 : j - 1)
            {
                Aeon.meshes[this.type][j].draw(Aeon.meshes[this.type][n], 0, this.cooldown, this.type);
            }
        }
        if (!useList)
        {
            GL11.glEnd();
        }
        if (this.cooldown > 0.0f || this.type == 7 || this.type == 8 || restoreCulling)
        {
            GL11.glEnable(GL11.GL_CULL_FACE);
        }
    }
}
