/*
 * Turns turn instructions into short byte sequences, each byte an index into soundNames, and
 * passes them to a subclass's send; create supplies a SoundPlayer. encodeInstruction builds a
 * phrase from an optional "then", an "in" plus distance words, and the maneuver words. With
 * Settings.beepOnly set, each spoken send is replaced by a single naviBeep or naviBeep2 byte.
 * sendTwoInstructions and sendRoute send nothing while isConnected is true, and sendByte can be
 * told to skip in that case too.
 */
package se.pridatra.lp.util;

import se.pridatra.lp.Settings;
import se.pridatra.lp.route.TurnInstruction;

public abstract class NaviCommandEncoder {

    // sound names, indexed by the command bytes written below
    protected static final String[] soundNames =
            {"30", "50", "70", "100",
                    "150", "200", "300", "400",
                    "500", "600", "1", "1point5", "1st", "2nd", "3rd", "4th",
                    "5th", "6th", "7th", "8th", "exit", "meters",
                    "kilometer", "in", "turn", "bear", "keep", "left", "right", "performU",
                    "toExitMotorway", "mergeOntoMotorway", "toDestination", "then", "atRoundabout", "embarkFerry",
                    "youHaveReachedYourDestination", "take", "forkOnThe", "wrongWayBeep", "signBeep", "speedCamera",
                    "silent", "special1", "special2", "special3", "special4", "special5", "special6",
                    "special7", "special8", "special9", "naviBeep", "naviBeep2", "roaming", "trafficInfo"};

    /**
     * Factory; the instance is always a SoundPlayer.
     */
    public static NaviCommandEncoder create() {
        return new SoundPlayer();
    }

    protected NaviCommandEncoder() {
    }

    public void reset() {
    }

    public abstract boolean isConnected();

    protected abstract void send(byte[] commandBuffer, int length);

    /**
     * Estimate only: 1 for the override prefix, 3 for distance text, the maneuver's length by turn
     * type, plus 1. Example: type 32, inText true, overrideMode false gives 0+3+4+1 = 8.
     */
    public int estimateBytes(TurnInstruction ti, boolean inText, boolean overrideMode) {
        int result = (overrideMode ? 1 : 0) + (inText ? 3 : 0);
        switch (ti.getTurnType()) {
            case 12:
            case 28:
                result++;
                break;
            case 20:
            case 24:
                result += 3;
                break;
            case 32:
                result += overrideMode ? 3 : 4;
                break;
            case 36:
                result += 4;
                break;
            case 44:
                result += overrideMode ? -1 : 1;
                break;
            default:
                result += 2;
                break;
        }
        return result + 1;
    }

    /**
     * Sends 52 (naviBeep) for on or 53 (naviBeep2) for off, always, since skipIfConnected is 0.
     */
    public void sendToggle(boolean on) {
        sendByte(on ? (byte) 52 : (byte) 53, (byte) 0);
    }

    public void sendInstruction(TurnInstruction ti, int distance) {
        if (Settings.beepOnly) {
            sendToggle(true);
        } else {
            // 25 bytes is well above one instruction's maximum of 7 (in, two distance words, four
            // roundabout words).
            final byte[] buf = new byte[25];
            send(buf, encodeInstruction(buf, 0, distance, ti, false));
        }
    }

    public void sendInstructionPair(TurnInstruction ti, int distance, TurnInstruction next) {
        if (Settings.beepOnly) {
            sendToggle(true);
        } else {
            final byte[] buf = new byte[25];
            int index = encodeInstruction(buf, 0, distance, ti, false);
            // The second instruction has no distance and is in override mode, so it starts with
            // "then".
            index = encodeInstruction(buf, index, 0, next, true);
            send(buf, index);
        }
    }

    public void sendTwoInstructions(TurnInstruction firstTurn, TurnInstruction nextTurn) {
        if (!isConnected()) {
            if (Settings.beepOnly) {
                sendToggle(true);
            } else {
                final byte[] buf = new byte[25];
                int bytes = encodeInstruction(buf, 0, 0, firstTurn, false);
                bytes = encodeInstruction(buf, bytes, 0, nextTurn, true);
                send(buf, bytes);
            }
        }
    }

    /**
     * Sends the single byte unless skipIfConnected is nonzero and a connection exists, and reports
     * whether it was sent.
     */
    public boolean sendByte(byte value, byte skipIfConnected) {
        if (skipIfConnected == 0 || !isConnected()) {
            byte[] buffer = new byte[3];
            buffer[0] = value;
            send(buffer, 1);
            return true;
        }
        return false;
    }

    /**
     * beepOnly sends the off toggle here rather than on; otherwise nothing is sent when the turn
     * type produced no bytes.
     */
    public void sendRoute(TurnInstruction route) {
        if (!isConnected()) {
            if (Settings.beepOnly) {
                sendToggle(false);
            } else {
                final byte[] buf = new byte[25];
                int bytes = encodeInstruction(buf, 0, 0, route, false);
                if (bytes > 0) {
                    send(buf, bytes);
                }
            }
        }
    }

    /**
     * A distance of 0 means no distance words. Example: 250 m, type 4, side 2 gives 23,5,21,24,28,
     * that is "in 200 meters turn right"; a destination omits "in".
     */
    private int encodeInstruction(byte cmds[], int pos, int distance, TurnInstruction ti, boolean override) {
        final boolean distOutput = distance != 0;
        final boolean isDestination = ti.getTurnType() == 44;

        if (override && needsPrefix(ti, distOutput)) {
            cmds[pos++] = 33 /* then */;
        }

        if (!isDestination && distOutput) {
            cmds[pos++] = 23 /*, in*/;
        }

        if (distOutput) {
            pos = encodeDistance(cmds, pos, distance, isDestination);
        }

        pos = encodeManeuver(cmds, pos, ti, distOutput, override);
        return pos;
    }

    /**
     * Answers true for every instruction, so each override instruction begins with "then".
     */
    private boolean needsPrefix(TurnInstruction ti, boolean distOutput) {
        return true;
    }

    private int encodeManeuver(byte cmds[], int pos, TurnInstruction ti, boolean distOutput, boolean override) {
        // Side 2 selects "right"; any other side value selects "left".
        final boolean right = ti.getSide() == 2;
        switch (ti.getTurnType()) {
            case 4:
                cmds[pos++] = 24;            //   turn
                cmds[pos++] = right ? (byte) 28 : (byte) 27;//   left/right
                break;
            case 8:
            case 16:
                cmds[pos++] = 25;            //   bear
                cmds[pos++] = right ? (byte) 28 : (byte) 27;//   left/right
                break;
            case 12:
                cmds[pos++] = 31;             //   mergeOntoMotorway
                break;
            case 20:
            case 24:
                cmds[pos++] = 25;            //   bear
                cmds[pos++] = right ? (byte) 28 : (byte) 27;//   left/right
                cmds[pos++] = 30;            //   toExitMotorway
                break;
            case 28:
                cmds[pos++] = 29;            //   performU
                break;
            case 32:
                if (distOutput || override) {
                    cmds[pos++] = 34;            //   atRoundabout
                }
                cmds[pos++] = 37;            //   take
                // The exit byte is 11 plus exitIndex, so exitIndex 1 gives 12, "1st".
                cmds[pos++] = (byte) (11 + ti.exitIndex);//   exit number
                cmds[pos++] = 20;            //   exit
                break;
            // Counts fork exits from the nearer side. Example: 3 exits, index 2, left side:
            // exitDir 4, 3 > 2 so leftToRight, ordinal 3-2 = 1, "take 1st fork on the right".
            case 36: {
                final int exitNumber = ti.exitIndex;
                final int exitsTotal = ti.exitTotal;
                final int exitDir = !right ? (exitsTotal + 1) : exitsTotal;
                final boolean leftToRight = (exitNumber + 1) > ((exitDir) / 2);
                final int exitIndex = (leftToRight ? (exitsTotal - exitNumber) : (exitNumber + 1));
                cmds[pos++] = 37;            //   take
                cmds[pos++] = (byte) (11 + exitIndex);//   exit number
                cmds[pos++] = 38;            //   forkOnThe
                cmds[pos++] = leftToRight ? (byte) 28 : (byte) 27; // left/right
                break;
            }
            case 44:
                cmds[pos++] = distOutput ? (byte) 32 : (byte) 36; // toDestination / youHaveReachedYourDestination
                break;
            case 56:
                cmds[pos++] = 35;            //   embark ferry
                break;
            default:
                break;
        }
        return pos;
    }

    /**
     * Rounds down to the nearest spoken step: 250 becomes 200 meters, anything under 50 is spoken
     * as 30 meters, over 900 is 1 kilometer, over 1200 is 1point5 kilometer.
     */
    private int encodeDistance(byte cmds[], int pos, int distance, boolean isDestination) {
        if (distance > 1200) {
            cmds[pos++] = 11; //   1point5
            cmds[pos++] = 22; //     kilometer
        } else if (distance > 900) {
            cmds[pos++] = 10; //     1
            cmds[pos++] = 22; //     kilometer
        } else {
            if (distance >= 600) cmds[pos++] = 9;  // 600
            else if (distance >= 500) cmds[pos++] = 8;  // 500
            else if (distance >= 400) cmds[pos++] = 7;  // 400
            else if (distance >= 300) cmds[pos++] = 6;  // 300
            else if (distance >= 200) cmds[pos++] = 5;  // 200
            else if (distance >= 150) cmds[pos++] = 4;  // 150
            else if (distance >= 100) cmds[pos++] = 3;  // 100
            else if (distance >= 70) cmds[pos++] = 2;  // 70
            else if (distance >= 50) cmds[pos++] = 1;  // 50
            else cmds[pos++] = 0;  // 30
            cmds[pos++] = 21; //   meters
        }
        return pos;
    }
}
