/*
 * Places a route point or map object in the 3D scene, with mode choosing how it is painted: a via
 * flag, a waypoint flag, an end marker, a place, a traffic icon or a callout. Both draw and
 * drawOverlay project the item through the view and paint nothing unless the point lands inside
 * the screen. score compares items by y.
 */
package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ValueScorer;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.map.MapCallout;
import se.pridatra.lp.route.RouteSegment;

public final class SceneItem extends Point3D implements ValueScorer {
  public GeoPoint routePoint = null;
  public Object target = null;
  /**
   * Values 0 to 5 match the cases in draw; others draw nothing.
   */
  public int mode = 0;
  
  public SceneItem(int mode, GeoPoint routePoint, Object target) {
    this.mode = mode;
    this.routePoint = routePoint;
    this.target = target;
  }
  
  public int score(Object item, int flags) {
    // Returns -1 when the other item's y is below this one's, otherwise 1, so equal y never gives
    // 0.
    return ((SceneItem)item).y - y < 0 ? -1 : 1;
  }
  
  public void drawOverlay(Graphics g, Map3dView view, int paletteOffset) {
    switch (mode) {
      case 3: // place
        ScreenPoint p = view.projectToScreen(this);
        if (p != null && p.isInside()) {
          Place place = (Place)target;
          // Places are drawn only while y is below 500, in both draw passes.
          if (y < 500)
            place.drawLabel(g, p);
        }
        break;
      
      case 5: // callout
        p = view.projectToScreen(this);
        if (p != null && p.isInside()) {
          MapCallout callout = (MapCallout)target;
          callout.drawTail(g, p.x, p.y);
        }
        break;
    }
  }
  
  public void draw(Graphics g, Map3dView view, int paletteOffset) {

    ScreenPoint p = view.projectToScreen(this);
    if (p == null || !p.isInside())
      return;

    switch (mode) {
      case 0: // via point
        TurnInstruction.drawViaFlag(g, p, false, false, -1);
        break;

      case 1: // waypoint
        // Mode 1 needs routePoint to be a RouteSegment, or the cast fails.
        int linkIdx = ((RouteSegment)routePoint).index; 
        TurnInstruction.drawViaFlag(g, p, linkIdx != Lightpilot.navigator.getRoute().getItems().size() - 1, 
                                    linkIdx < Lightpilot.navigator.getRoute().getStartIndex(), linkIdx);
        break;

      case 2: // end point
        TurnInstruction.drawWaypoint(g, p);
        break;

      case 3: // place
        Place place = (Place)target;
        if (y < 500)
          place.draw(g, p);
        break;

      case 4: // traffic incident
        ((TrafficMessage)target).paintItem(g, p.x, p.y, Graphics.HCENTER | Graphics.VCENTER);
        break;

      case 5: // callout
        MapCallout callout = (MapCallout)target;
        // Sets the callout's visible flag each time this case runs.
        callout.visible = true;
        callout.drawCallout(g, p.x, p.y);
        break;
    }
  }
}
