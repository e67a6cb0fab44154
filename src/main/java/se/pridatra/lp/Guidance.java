/*
 * Decides when to send turn announcements, and keeps per-turn progress in static flags.
 * updateRouteState clears or presets the flags when route progress changes, and keeps the next
 * turn as target only when it lies close. checkAlerts is polled. It reports a GPS state change to
 * 2. In locator state 3 it also tests three distance windows (far, near and final), and each
 * window fires once until the flags are reset. locator must be assigned before any of this runs.
 */
package se.pridatra.lp;

import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.NaviCommandEncoder;

public class Guidance {

  public static Locator locator = null;

  /**
   * Blocks the far window once it has fired or is not wanted.
   */
  private static boolean alerted = false;

  /**
   * Blocks the near window once it has fired; it also lets getFollowingTurn return target.
   */
  private static boolean passed = false;

  /**
   * Blocks the final window once its command has gone out.
   */
  private static boolean overshoot = false;

  private static String message = null;

  /**
   * Because this starts at 2, a receiver that is already in state 2 raises no alert.
   */
  private static int lastGpsStatus = 2;

  private static TurnInstruction target = null;

  public static TurnInstruction getCurrentTurn() {
    return locator.isWalkingMode() ? null : locator.getCurrentTurn();
  }

  public static TurnInstruction getFollowingTurn() {
    return target != null && passed ? target : null;
  }

  /**
   * A backward move (from greater than to) marks the near and final windows done and leaves
   * alerted as it was. Otherwise both are cleared, and the far window is preset as done when the
   * previous segment's weight is below 71.
   */
  public static void updateRouteState(final int from, final int to) {
    if (from > to) {
      passed = true;
      overshoot = true;
    }
    else {
      passed = false;
      overshoot = false;

      int pos = locator.getCurrentJunction();
      Route route = locator.getRoute();
      int seg = route.segmentIndexOf(pos);
      alerted = route.segmentAt(seg - 1).weight < 10 + 61;
    }
    // Walking mode leaves only the final window able to fire.
    if (locator.isWalkingMode()) {
      passed = true;
      alerted = true;
    }
    target = null;
    TurnInstruction turn = locator.getNextTurn();
    if (turn != null && isWithinRange(turn, locator.getTurnSpacing())) {
      target = turn;
    }
  }

  public static void checkAlerts() {
    PositionTracker gps = Lightpilot.gpsReceiver;
    GpsFix position = gps.position;
    int locatorStatus = locator.getState();
    boolean paused = locator.paused;
    NaviCommandEncoder encoder = Lightpilot.commandQueue;

    // lastGpsStatus is updated whether or not the alert fires, so the alert fires once per change;
    // a change from 3 to 2 stays silent.
    if (lastGpsStatus != position.state) {
      if (position.state == 2
          && lastGpsStatus != 3
          && (locatorStatus == 4 || locatorStatus == 2
              || locatorStatus == 3)) {
        encoder.sendByte((byte) 39, (byte) 0);
        Lightpilot.showAlert("Information", "Attention: aucun GPS connect\u00e9", null)
            .scheduleShow(10000L);
      }
      lastGpsStatus = position.state;
    }

    if (locatorStatus != 4
        && locatorStatus == 3) {
      int metersToNext = locator.getDistanceToNext();
      TurnInstruction turn = locator.getCurrentTurn();
      int speedKmh = position.speed;

      // Example: speed 500 gives 500 * 13 / 1000 = 6. Each offset method multiplies this by its
      // estimated command bytes and subtracts the result from metersToNext.
      int metersPerSecond = speedKmh * 13 / 1000;
      int distanceEnd = computeBackOffset(metersToNext, speedKmh,
          metersPerSecond, turn);
      int distanceFront = computeFrontOffset(metersToNext, speedKmh,
          metersPerSecond, turn);
      int distanceTurn = computeTurnOffset(metersToNext, metersPerSecond, turn);
      // The final window is tested first; if it matches while overshoot is already set, the near
      // and far windows are not tried on this call.
      if (distanceEnd != -1) {
        if (!overshoot) {
          if (turn != null) {
            // When paused, for turn type 44, or when isNotFerryExit is false, nothing is sent but
            // the flags below are still set, so nothing is replayed later.
            if (turn.getTurnType() != 44
                && turn.isNotFerryExit()
                && !paused) {
              if (target != null
                  && target.getTurnType() != 44) {
                encoder.sendTwoInstructions(turn, target);
              }
              else if (turn.isRoadSegment() || !passed) {
                encoder.sendRoute(turn);
              }
            }
          }
          alerted = true;
          overshoot = true;
          passed = true;
        }
      }
      else {
        if (distanceFront != -1 && !passed) {
          if (turn.isNotFerryExit() && !paused) {
            if (target != null
                && target.getTurnType() != 44) {
              encoder.sendInstructionPair(turn, distanceFront, target);
            }
            else {
              encoder.sendInstruction(turn, distanceFront);
            }
          }
          alerted = true;
          passed = true;
        }
        else if (distanceTurn != -1 && !alerted) {
          alerted = true;
          if (turn.isNotFerryExit() && !paused) {
            encoder.sendInstruction(turn, distanceTurn);
          }
        }
      }
    }
  }

  public static void onStateChanged(final int state) {
    switch (state) {
      case 3:
        updateRouteState(0, 1);
        break;
      default:
        break;
    }
  }

  /**
   * Example: at 120 meters an exit (limit 200) or a type-32 turn (limit 150) is in range, while
   * any other or null turn (limit 80) is not; in walking mode nothing is in range.
   */
  private static boolean isWithinRange(final TurnInstruction turn,
      final int meters) {
    if (locator.isWalkingMode()) {
      return false;
    }
    boolean result;

    if (turn != null) {
      if (turn.isExit()) {
        result = meters < 200;
      }
      else if (turn.getTurnType() == 32) {
        result = meters < 150;
      }
      else {
        result = meters < 80;
      }
    }
    else {
      result = meters < 80;
    }
    return result;
  }

  private static int computeTurnOffset(final int metersToNext,
      final int metersPerSecond, final TurnInstruction turn) {
    int commandBytes = Lightpilot.commandQueue.estimateBytes(turn, true, false);
    int adjustedAt = metersToNext
        - commandBytes * metersPerSecond;
    if (Settings.imperialUnits) {
      int yardsPerKm = 1094;
      // the window is checked on the scaled value, the unscaled one is returned
      int scaled = adjustedAt * yardsPerKm / 1000;
      // Example: adjustedAt 1620 scales to 1620 * 1094 / 1000 = 1772, which is inside the window,
      // so 1620 is returned.
      return scaled >= 1760 && scaled < 1760 + 100 ? adjustedAt : -1;
    }
    else if (adjustedAt >= 1500 && adjustedAt < 1500 + 100 || adjustedAt >= 1000
        && adjustedAt < 1000 + 100) {
      return adjustedAt;
    }
    return -1;
  }

  private static int computeFrontOffset(final int metersToNext, final int speed,
      final int metersPerSecond, final TurnInstruction turn) {
    int commandBytes = Lightpilot.commandQueue.estimateBytes(turn, true, false);
    // With a target, the target's estimate replaces the current turn's.
    if (target != null) {
      commandBytes = Lightpilot.commandQueue.estimateBytes(target, false, true);
    }
    int distance = metersToNext
        - commandBytes * metersPerSecond;
    int speedKmh = speed / 10;
    if (distance < 700) {
      // Example: speed 500 gives speedKmh 50 and a limit of 1000 + 50 * 45 = 3250, so distances up
      // to 325 match.
      if (distance * 10 <= 1000 + speedKmh * 45) {
        return distance;
      }
    }
    return -1;
  }

  private static int computeBackOffset(final int metersToNext,
      final int speed, final int metersPerSecond,
      final TurnInstruction turn) {
    int passBytes = Lightpilot.commandQueue.estimateBytes(turn, false, false);
    if (target != null) {
      passBytes = Lightpilot.commandQueue.estimateBytes(target, false, true);
    }
    int distance = metersToNext
        - passBytes * metersPerSecond;
    int speedKmh = speed / 10;
    // Example: metersToNext 40, 2 bytes and metersPerSecond 6 give a distance of 28. Speed 500
    // gives a limit of 300, and 280 <= 300 matches. In walking mode the limit halves to 150 and
    // the test fails.
    if (distance < 100) {
      int limit = 100 + speedKmh * 4;
      if (locator.isWalkingMode()) {
        limit /= 2;
      }
      if (distance * 10 <= limit) {
        return distance;
      }
    }
    return -1;
  }

  public static String getStatusText() {
    PositionTracker receiver = Lightpilot.gpsReceiver;
    String text = null;
    if (locator.paused) {
      text = "Navigation en pause";
    }
    else if (receiver.hasValidFix()) {
      text = "Signal GPS \u00e9teint";
    }
    else if (receiver.position.state == 4) {
      text = "Simuler la position";
    }
    else if (receiver.position.state == 3) {
      text = "D\u00e9mo";
    }
    return text;
  } // getStatusText

  public static GpsFix getActiveFix() {
    // In state 3, when unpaused with a turn ahead, the locator's last fix is returned instead of
    // the receiver position.
    return locator.getState() == 3
        && !locator.paused && locator.hasNextTurn() ? locator
        .getLastFix() : Lightpilot.gpsReceiver.position;
  }
}
