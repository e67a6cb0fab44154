/*
 * Reads one turn instruction from a binary stream and turns it into on-screen pictograms and
 * French instruction text. The constructor lets the superclass take the segment fields, then reads
 * lane geometry blocks, a label offset, a secondary road name and, only for turn types 32 and 36,
 * exit numbers. The turn type and side are packed together in turnCode, and every drawing and text
 * method branches on them. drawPictogram boxes the icon chosen by getIconIndex and, if given, a
 * distance line. The static waypoint offsets are shared by all instances and are set on the first
 * drawWaypoint call.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.ScreenUtil;
import se.pridatra.lp.util.StringIo;

public class TurnInstruction extends RouteSegment {

    // Upper bits hold the turn type, the lowest two bits the side.
    private int turnCode = Integer.MIN_VALUE;

    /**
     * Both stay -1 unless the turn type is 32 (only exitIndex is read) or 36 (both are read).
     */
    public int exitIndex = -1, exitTotal = -1;
    /**
     * Stays null when the first count byte in the stream is zero; otherwise it holds one
     * RouteGeometry per non-zero count.
     */
    public Vector lanes = null;
    public int laneData = 0;
    /**
     * Set from the stream as twice a signed byte and three times an unsigned byte, so offsetX
     * ranges over -256..254 and offsetY over 0..765.
     */
    public int offsetX, offsetY;
    public String secondaryName = null;

    TurnInstruction(int lat, int lng, String name, int segmentKind, int segWeight, int segSpeed, String[] tags,
            int segment, int segJunction, int segIdx, Place place, int turnCode, StringIo stringIo, DataInputStream din)
            throws IOException {
        super(lat, lng, name, segmentKind, segWeight, segSpeed, tags, segment, segJunction, segIdx, place);

        // Each lane block starts with a point count byte; a zero ends the list, and so does the -1
        // that read() returns at end of stream.
        int pointCount = din.read();
        while (pointCount > 0) {
            if (lanes == null) {
                lanes = new Vector();
                // The short is read only with the first block, so the stream carries it once,
                // right before the first lane geometry.
                laneData = din.readShort();
            }
            lanes.addElement(new RouteGeometry(lat, lng, pointCount, din));
            pointCount = din.read();
        }

        offsetX = 2 * din.readByte();
        offsetY = 3 * din.read();
        secondaryName = stringIo.readByteString(din);

        this.turnCode = turnCode;
        // Masking with 0xFC drops the two side bits, for example turnCode 38 gives type 36 and
        // side 2.
        int turnType = turnCode & 0xFC;
        if (turnType == 32) {
            exitIndex = din.readShort();
            // The byte counter rises by 2 plus 2 for each short read here: 4 with one exit short,
            // 6 with two, 2 otherwise.
            ServerRequest.bytesRead += 4;
        } else if (turnType == 36) {
            exitIndex = din.readShort();
            exitTotal = din.readShort();
            ServerRequest.bytesRead += 6;
        } else {
            ServerRequest.bytesRead += 2;
        }
    }

    public int getTurnType() {
        return turnCode & 0xFC;
    }

    /**
     * False only for type 12 ("Rejoignez") and type 56 (boarding the ferry).
     */
    public boolean isRoadSegment() {
        int turnType = getTurnType();
        return (turnType != 12) && (turnType != 56);
    }

    public boolean isNotFerryExit() {
        return getTurnType() != 60;
    }

    /**
     * Side 2 gives the right-hand wording in getInstructionText; side 1 selects the tinted icon in
     * drawTurnIcon.
     */
    public int getSide() {
        return turnCode & 3;
    }

    /**
     * Types 20 and 24 are the two "prendre la sortie" instructions and share icon index 3.
     */
    public boolean isExit() {
        int turnType = getTurnType();
        return (turnType == 20) || (turnType == 24);
    }

    /**
     * Indexed by getIconIndex, so the order here must stay in step with the numbers that method
     * returns.
     */
    private static final String[] turnNames = {
        "turnRight",
        "bearRight",
        "keepRight",
        "exitRight",
        "mergeRight",
        "uTurn",
        "trafficCircle",
        "fork3_1", "fork3_2",
        "fork4_1", "fork4_2",
        "ferry",
        "destination"
    };

    /**
     * For example, index 0, small, day mode builds "/turnRightSD.png".
     */
    private static String buildImagePath(int iconIndex, boolean isSmall) {
        StringBuffer path = new StringBuffer();
        path.append('/').append(turnNames[iconIndex]).append(isSmall ? 'S' : 'L').append(Palette.nightMode ? 'N' : 'D').append(".png");
        return path.toString();
    }

    /**
     * Draws a compass arrow pointing at bearing instead of a turn icon. With a text width of 30,
     * the width is max(55, 30) + 4*2 + 2 = 65 before minWidth is applied; the height always
     * includes one text line.
     */
    public static int[] drawLargePictogram(Graphics g, int x, int y, int headerHeight, int bearing, String distanceText, int minWidth) {
        int iconWidth = 55;
        int iconHeight = 55;
        int padding = 2 + 2;
        int textFontIndex = 0;
        int textWidth = ScreenUtil.measureBitmapText(distanceText, textFontIndex);
        int contentWidth = Math.max(iconWidth, textWidth);
        int width = contentWidth + padding * 2 + 2;
        int height = iconHeight + padding * 2 + ScreenUtil.fontHeight(textFontIndex) + 2 + headerHeight;

        String imagePath = Palette.nightMode ? "/largePictogramCorner_n.png" : "/largePictogramCorner.png";
        width = Math.max(minWidth, width);
        drawCornerBox(g, x, y, width, height, 2, 116, 115, imagePath);

        ScreenUtil.drawCompassArrow(g, x + (width - 2) / 2, y + headerHeight + iconHeight / 2 + padding, 2 + iconHeight / 2, bearing);
        ScreenUtil.drawBitmapText(g, distanceText, x + (width - 2 - textWidth) / 2, y + headerHeight + iconHeight + padding * 2, textFontIndex, false);

        return new int[]{width, height};
    }

    /**
     * cornerWidth is half the corner image's height. The two fills cover the box except the
     * bottom-right cornerWidth square, where the image is drawn, and the loop draws
     * offset-pixel-thick lines in colorIndex along the bottom and right edges.
     */
    private static void drawCornerBox(Graphics g, int x, int y, int width, int height, int offset, int colorIndex, int squareColorIndex, String imagePath) {
        Image cornerImage = ScreenUtil.getImage(imagePath);
        int cornerWidth = cornerImage.getHeight() / 2;
        ScreenUtil.drawImageRegion(g, cornerImage, cornerWidth, cornerWidth, cornerWidth, cornerWidth, x + width - cornerWidth, y + height - cornerWidth, 0);

        g.setColor(Palette.palette[squareColorIndex]);
        g.fillRect(x, y, width - offset, height - cornerWidth);
        g.fillRect(x, y + height - cornerWidth, width - cornerWidth, cornerWidth - offset);

        g.setColor(Palette.palette[colorIndex]);
        for (int i = 0; i < offset; i++) {
            g.drawLine(x, y + height - 1 - i, x + width - cornerWidth, y + height - 1 - i);
            g.drawLine(x + width - 1 - i, y, x + width - 1 - i, y + height - cornerWidth);
        }
    }

    /**
     * Uses the same numbers as the large pictogram (icon 55, padding 4, plus 2), with a null text
     * counted as width 0.
     */
    public static int getPictogramWidth(String distanceText, int minWidth) {
        int contentWidth = Math.max(55, distanceText == null ? 0 : ScreenUtil.measureBitmapText(distanceText, 0));
        return Math.max(minWidth, contentWidth + 4 * 2 + 2);
    }

    public static int getPictogramHeight() {
        return 47;
    }

    /**
     * A small box uses a 40-pixel icon, padding 3 and a 1-pixel edge, so with a text width of 20
     * it is 40 + 6 + 1 = 47 wide. The height gains a font line plus 2 only when distanceText is
     * non-null.
     */
    public int[] drawPictogram(Graphics g, int x, int y, int headerHeight, boolean small, String distanceText, int minWidth) {
        int iconWidth = small ? 40 : 55;
        int iconHeight = small ? 40 : 55;
        int textFontIndex = small ? 1 : 0;
        int offset = small ? 1 : 2;
        int padding = small ? 3 : 4;
        int textWidth = distanceText == null ? 0 : ScreenUtil.measureBitmapText(distanceText, textFontIndex);
        int contentWidth = Math.max(iconWidth, textWidth);
        int width = contentWidth + padding * 2 + offset;
        int height = iconHeight + padding * 2 + offset + headerHeight;

        String imagePath = (small ? "/small" : "/large") + "PictogramCorner" + (Palette.nightMode ? "_n.png" : ".png");

        width = Math.max(minWidth, width);
        if (distanceText != null) {
            height += ScreenUtil.fontHeight(textFontIndex) + 2;
        }
        drawCornerBox(g, x, y, width, height, offset, 116, 115, imagePath);

        // The y passed here is the icon's vertical centre, because drawTurnIcon anchors the image
        // with LEFT|VCENTER.
        drawTurnIcon(g, x + (width - offset - iconWidth) / 2, y + headerHeight + padding + iconHeight / 2, small, Palette.palette[115]);
        if (distanceText != null) {
            ScreenUtil.drawBitmapText(g, distanceText, x + (width - offset - textWidth) / 2, y + iconHeight + headerHeight + padding * 2, textFontIndex, false);
        }

        return new int[]{width, height};
    }

    public void drawTurnIcon(Graphics graphics, int x, int y, boolean isSmall, int baseColor) {
        int turnIconIndex = getIconIndex();
        // Types without an icon, such as 40 and 52, draw nothing.
        if (turnIconIndex == -1) {
            return;
        }

        boolean mirror;
        // For forks, exits in the lower half take the tinted image. With 3 exits, exitIndex 0
        // gives 0 < 1, so it is tinted, while exitIndex 2 shares the same fork3_1 image untinted.
        if (getTurnType() == 36) {
            mirror = exitIndex < exitTotal / 2;
        } else {
            mirror = getSide() == 1;
        }

        String imagePath = buildImagePath(turnIconIndex, isSmall);
        Image image = mirror ? ScreenUtil.getTintedImage(imagePath, baseColor) : ScreenUtil.getImage(imagePath);
        // Anchor 6 is Graphics.LEFT | Graphics.VCENTER.
        graphics.drawImage(image, x, y, 6);

        // Roundabouts also print exitIndex as a number over the icon, with a smaller font index
        // when small.
        if (getTurnType() == 32) {
            int iconWidth = isSmall ? 40 : 55;
            int textFontIndex = isSmall ? 2 : 0;
            ScreenUtil.drawBitmapText(graphics, Integer.toString(exitIndex), x + iconWidth / 2, y - (ScreenUtil.fontHeight(textFontIndex) - (isSmall ? 4 : 5)) / 2, textFontIndex, true);
        }
    }

    /**
     * Returns -1 for types not listed and for forks whose exit count is not 3 or 4, or whose exit
     * index is out of range for that count.
     */
    private int getIconIndex() {
        switch (getTurnType()) {
            case 4:
                return 0;
            case 8:
                return 1;
            case 16:
                return 2;
            case 20:
            case 24:
                return 3;
            case 12:
                return 4;
            case 28:
                return 5;
            case 32:
                return 6;
            case 36:
                // Of three exits, the middle one uses fork3_2 and the two outer ones share
                // fork3_1; of four, the outer pair uses fork4_1 and the inner pair fork4_2.
                if (exitTotal == 3) {
                    if (exitIndex == 1) {
                        return 8;
                    }
                    if (exitIndex == 0 || exitIndex == 2) {
                        return 7;
                    }
                } else if (exitTotal == 4) {
                    if (exitIndex == 0 || exitIndex == 3) {
                        return 9;
                    }
                    if (exitIndex == 1 || exitIndex == 2) {
                        return 10;
                    }
                }
                break;
            case 56:
            case 60:
                return 11;
            case 44:
                return 12;
            default:
                break;
        }
        return -1;
    }

    public String getInstructionText() {
        int turnType = getTurnType();
        // Only side 2 gives the right-hand wording; any other side value reads as left.
        boolean right = getSide() == 2;
        switch (turnType) {
            case 4:
                return right ? "tournez à droite" : "tournez à gauche";
            case 8:
                return right ? "serrez à droite" : "serrez à gauche";
            case 12:
                return "Rejoignez";
            case 16:
                return right ? "restez à droite" : "restez à gauche";
            case 20:
                return right ? "Serrez à droite pour prendre la sortie" : "Serrez à gauche pour prendre la sortie";
            case 24:
                return right ? "Restez à droite pour prendre la sortie" : "Restez à gauche pour prendre la sortie";
            case 28:
                return "Faire Demi-tour";
            case 32:
                // The roundabout ordinal uses exitIndex as read, without adding 1.
                return ScreenUtil.fillPlaceholder("Au rond-point, prenez la %1 sortie", ScreenUtil.ordinalWord(exitIndex));
            case 36: {
                int exitNumber = exitIndex + 1;
                int exitsBefore = exitTotal - exitIndex;
                // Trace with 4 exits: for exitIndex 3 on the right, exitNumber 4 > 4/2, so it
                // counts exitsBefore = 1 "à droite". For exitIndex 1 on the left, exitNumber 2 is
                // not > 5/2 = 2, so it says the 2nd "à gauche".
                boolean reverse = exitNumber > (exitTotal + (right ? 0 : 1)) / 2;
                String direction = reverse ? "prenez la %1 route à droite" : "prenez la %1 route à gauche";
                return ScreenUtil.fillPlaceholder(direction,
                        ScreenUtil.ordinalWord(reverse ? exitsBefore : exitNumber));
            }
            case 40:
                return "Continuez";
            case 44:
                return "Vous étes arrivé.";
            case 56:
                return "Embarquez sur le ferry";
            case 60:
                return "Débarquez du ferry";
            case 52:
                return "";
            default:
                return "Unknown turn instruction";
        }
    }

    /**
     * For example, "tournez à droite" on road "E4" becomes "Tournez à droite sur E4." The
     * secondary name is added only when a road name exists and differs from it. An empty result,
     * as for type 52 with no name, gets no period.
     */
    public String getDescription() {
        StringBuffer description = new StringBuffer();
        String instruction = getInstructionText();
        if (instruction.length() > 0) {
            description.append(instruction.substring(0, 1).toUpperCase()).append(instruction.substring(1));
        }
        String road = name;
        if (road == null || road.equals("")) {
            road = null;
        }
        if (road != null) {
            description.append(" ").append("sur").append(" ").append(road);
            String altRoad = secondaryName;
            if (altRoad != null && !altRoad.equals("") && !altRoad.equals(road)) {
                description.append(" ").append("sur").append(" ").append(altRoad);
            }
        }
        if (description.length() > 0 && description.charAt(description.length() - 1) != '.') {
            description.append(".");
        }
        return description.toString();
    }

    /**
     * Returns null for the last junction, since there is no next instruction to measure to.
     * Otherwise the distance is the difference between the next junction's distance and this
     * one's.
     */
    public String getDistanceText(Route route) {
        String distanceText = null;
        if (junctionIndex < route.junctionCount() - 1) {
            RoutePoint nextInstruction = route.junctionAt(junctionIndex + 1);
            int distanceFromPrevious = nextInstruction.distance - distance;
            // Mode 7 selects the walking verb "Avancer"; every other mode uses "Conduire".
            boolean walking = route.mode == 7;
            String action = walking ? "Avancer %1" : "Conduire %1";
            distanceText = ScreenUtil.fillPlaceholder(action,
                    ScreenUtil.formatDistance(distanceFromPrevious)) + ".";
        }
        return distanceText;
    }

    public static void drawViaFlag(Graphics graphics, ScreenPoint location, boolean viaPoint, boolean viaPointsBefore, int flagIndex) {
        // Shifts the flag one pixel left and one down from the screen point and draws it at size
        // 36.
        drawFlagAt(graphics, location.x - 1, location.y + 1, viaPoint, viaPointsBefore, flagIndex, 36);
    }

    public static void drawFlagAt(Graphics graphics, int x, int y, boolean viaPoint, boolean viaPointsBefore, int flagIndex, int size) {
        // A point that is not a via point gets the destination flag.
        ScreenUtil.drawIcon(graphics, x, y, getFlagImageName(!viaPoint, flagIndex, viaPointsBefore), size);
    }

    /**
     * With viaPointsBefore set, indexes 0 to 8 use the "old" flag set. Any index outside 0 to 7
     * otherwise falls through to viaFlag9, negatives included.
     */
    private static String getFlagImageName(boolean destination, int index, boolean viaPointsBefore) {
        if (destination) {
            return "destinationFlag_22x22";
        } else if (index == 0 && viaPointsBefore) {
            return "oldViaFlag1_22x22";
        } else if (index == 1 && viaPointsBefore) {
            return "oldViaFlag2_22x22";
        } else if (index == 2 && viaPointsBefore) {
            return "oldViaFlag3_22x22";
        } else if (index == 3 && viaPointsBefore) {
            return "oldViaFlag4_22x22";
        } else if (index == 4 && viaPointsBefore) {
            return "oldViaFlag5_22x22";
        } else if (index == 5 && viaPointsBefore) {
            return "oldViaFlag6_22x22";
        } else if (index == 6 && viaPointsBefore) {
            return "oldViaFlag7_22x22";
        } else if (index == 7 && viaPointsBefore) {
            return "oldViaFlag8_22x22";
        } else if (index == 8 && viaPointsBefore) {
            return "oldViaFlag9_22x22";
        } else if (index == 0) {
            return "viaFlag1_22x22";
        } else if (index == 1) {
            return "viaFlag2_22x22";
        } else if (index == 2) {
            return "viaFlag3_22x22";
        } else if (index == 3) {
            return "viaFlag4_22x22";
        } else if (index == 4) {
            return "viaFlag5_22x22";
        } else if (index == 5) {
            return "viaFlag6_22x22";
        } else if (index == 6) {
            return "viaFlag7_22x22";
        } else if (index == 7) {
            return "viaFlag8_22x22";
        } else {
            return "viaFlag9_22x22";
        }
    }

    /**
     * The value 1000 marks the offsets as not yet computed.
     */
    public static int waypointOffsetX = 1000, waypointOffsetY = 1000;

    public static void drawWaypoint(Graphics graphics, ScreenPoint location) {
        Image image = ScreenUtil.getImage("/waypoint.png");
        // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so the image's bottom centre sits one
        // pixel below the point.
        graphics.drawImage(image, location.x, location.y + 1, 33);

        if (waypointOffsetX == 1000) {
            waypointOffsetX = 0;
            // The image height is negated before the integer division, so a height of 38 gives
            // -532 / 19 = -28.
            waypointOffsetY = -image.getHeight() * 14 / 19;
        }
    }

    public void reset() {
        // The superclass clears its own state first, then the name read by this constructor is
        // dropped.
        super.reset();
        secondaryName = null;
    }
}
