/*
 * Runs a full-screen landscape screen that decodes an image passed in the starting intent. The
 * user taps points on it, and those points become a scale calibration or drawn line, circle,
 * angle, rectangle and text measurements. onTouchEvent maps each tap from screen to bitmap pixels
 * with screenToImage and fills firstPoint to fourthPoint in turn for the active tool. redraw then
 * repaints the plain bitmap onto a mutable copy, draws crosshairs, commits a complete point set to
 * the shapes list as a ShapeRegion and clears the points, then draws every stored shape with its
 * values. Distances pass through scaleX/scaleY, the unit factor and the calibration ratio
 * magRatio, which calibration saves to shared preferences and loadSettings reads back; until it is
 * above zero the line, circle, angle and rectangle tools refuse to start.
 */
package com.nortato.anytymswf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds all measuring state in fields shared by the touch handler, the button listeners and
 * redraw, so every change to a point, the tool or the shape lists is followed by a redraw call to
 * make it visible.
 */
public class MeasureActivity extends Activity {
    /**
     * The view that shows drawBitmap; screenToImage reads its current width and height to undo the
     * fit of the image inside it.
     */
    private ImageView imageView;
    /**
     * Decoded source image, never drawn on; each redraw copies it over the canvas first to wipe
     * the previous overlay.
     */
    private Bitmap bitmap;
    /**
     * Mutable RGB_565 copy of bitmap that canvas paints into; it is what the image view shows and
     * what the save buttons compress to JPEG.
     */
    private Bitmap drawBitmap;
    /**
     * Canvas bound to drawBitmap in onCreate; every drawing call in redraw goes through it.
     */
    public Canvas canvas;
    /**
     * Bitmap size in pixels as floats, so the fit and scale divisions in screenToImage and
     * onCreate are done in floating point.
     */
    private float imageWidth,imageHeight;
    /**
     * Fit scale between bitmap and image view, rewritten by each screenToImage call as the smaller
     * of the width and height ratios.
     */
    public float viewScale;
    /**
     * One Paint shared by all drawing; redraw changes its color, stroke width, style and text size
     * per shape, so the working crosshairs at the start of a redraw use whatever settings the last
     * drawn shape left on it.
     */
    public Paint paint;
    /**
     * pointStep records the last placed working point (1 to 4) so the arrow buttons know which
     * point to move; tool is the active mode set from the menu: 0 none, 1 calibration, 2 line, 3
     * circle, 4 angle, 5 rectangle, 6 text.
     */
    private int pointStep = 0,
            tool = 0;
    /**
     * Working points of the tool in progress, in bitmap pixel coordinates. A point whose x and y
     * are both zero counts as not placed yet; the touch handler fills them in order, and redraw or
     * the calibration dialog sets them back to zero once their work is done.
     */
    private final Point firstPoint = new Point(0,0),
            secondPoint = new Point(0,0),
            thirdPoint = new Point(0,0),
            fourthPoint = new Point(0,0);
    /**
     * Name the user gave the current calibration; loadSettings and the calibration dialog show it
     * in the MagText view.
     */
    private String magLabel = "";
    /**
     * Calibration ratio that every measured length is divided by; zero means no calibration, and
     * the menu then refuses the line, circle, angle and rectangle tools.
     */
    private float magRatio = 0;
    /**
     * Unit string picked in the settings; it selects the factor in getUnitFactor and is appended
     * to every value text in redraw.
     */
    public String unit = "mm";
    /**
     * Style defaults for new shapes, overwritten by loadSettings and onActivityResult; each new
     * ShapeRegion gets these values, and redraw reads decimals, color, line width and font size
     * back from the shape, not from these fields.
     */
    public int decimals = 2,
            color = Color.RED,
            fontSize = 24,
            lineSize = 2;
    /**
     * Full-bitmap bounds used as both source and destination rectangle, so redraw copies bitmap
     * onto drawBitmap pixel for pixel.
     */
    public Rect imageRect;
    /**
     * Tool menu dialog, built once in onCreate around menuView and shown again by the measurement
     * button.
     */
    AlertDialog dialog;
    /**
     * Inflated grid layout shown inside the menu dialog.
     */
    View menuView;
    GridView menuGrid;
    SharedPreferences prefs;
    /**
     * shapes holds finished measurements in drawing order; undoneShapes is a stack of shapes taken
     * off by undo, which redo pushes back. Committing a new shape does not empty undoneShapes, so
     * redo can still bring back older shapes after it.
     */
    ArrayList<ShapeRegion> shapes = new ArrayList<>(), undoneShapes = new ArrayList<>();
    /**
     * Ratio of the fitted display size to the bitmap size, set in onCreate; pixel deltas are
     * multiplied by these before any unit conversion, so values are based on the displayed size,
     * not raw bitmap pixels.
     */
    float scaleX = 1.0f, scaleY = 1.0f;
    /**
     * Text typed in the text tool's dialog, waiting for the next tap that places it.
     */
    private String pendingText = "";
    /**
     * Builds the adapter for the tool grid, one map per entry holding an icon id and a caption
     * bound to item_menu's image and text views. Both arrays must have the same length: the loop
     * runs over name, so a shorter drawable array throws an index exception.
     */
    private SimpleAdapter createMenuAdapter(String[] name, int[] drawable) {
        ArrayList<HashMap<String, Object>> menu_list = new ArrayList<>();
        // List order is grid position order, which the menu click handler relies on to pick a
        // tool.
        for (int i = 0; i < name.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("itemImage", drawable[i]);
            map.put("itemText", name[i]);
            menu_list.add(map);
        }
        return new SimpleAdapter(this,
                menu_list,
                R.layout.item_menu,
                new String[]{"itemImage", "itemText"},
                new int[]{R.id.item_image, R.id.item_text});
    }
    /**
     * With no committed shapes the activity closes at once; otherwise a dialog with the given
     * message asks first, and only OK finishes it.
     */
    private void confirmExit(String str){
        // Only shapes is counted, so shapes moved to undoneShapes by undo do not trigger the
        // warning.
        if (shapes.size() <= 0) {
            finish();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage(str);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
    /**
     * Returns the angle in degrees, from 0 to 180, between the line through (x1,y1)-(x2,y2) and
     * the line through (x3,y3)-(x4,y4). It finds their intersection, takes from each line the
     * endpoint farther from it, and takes the arccosine of the normalized dot product of the two
     * arms. Example: (10,10),(20,10) and (20,10),(20,30): the second line is vertical, so the
     * intersection is (20,10), the arms are (-10,0) and (0,20), the dot product is 0 and the
     * result is 90.
     */
    public float computeAngle(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        float x0, y0;
        // Slopes exist only for non-vertical lines, so the four branches split on which of the two
        // lines has a zero x span.
        if ((x2-x1 != 0) && (x4-x3 != 0)) {
            float k1, k2;
            k1 = (float)(y2-y1) / (x2-x1);
            k2 = (float)(y4-y3) / (x4-x3);
            // Equal slopes never meet. They give 180 when x1 and x4 lie on opposite sides of x2 and
            // x3 (a straight angle at the angle tool's vertex), and 0 otherwise.
            if (k1 == k2) {
                if ((x1 < x2) != (x4 < x3)) {
                    return 180;
                } else {
                    return 0;
                }
            }
            // Solves k1(x-x2)+y2 = k2(x-x4)+y4 for x. Example: k1=0 through (20,10) and k2=1
            // through (30,20) give x0=(30-20-0+10)/(1-0)=20, then y0=0*(20-20)+10=10.
            x0 = (k2*x4 - y4 - k1*x2 + y2) / (k2-k1);
            y0 = k1 * (x0-x2) + y2;
        } else if ((x2-x1 == 0) && (x4-x3 != 0)) {
            float k;
            k = (float)(y4-y3) / (x4-x3);
            x0 = x1;
            y0 = k*(x1-x4) + y4;
        } else if ((x2-x1 != 0) && (x4-x3 == 0)) {
            float k;
            k = (float)(y2-y1) / (x2-x1);
            x0 = x3;
            y0 = k*(x3-x2) + y2;
        } else {
            // both lines are vertical
            if ((y1 < y2) != (y4 < y3)) {
                return 180;
            } else return 0;
        }
        // of each line, use the endpoint farther from the intersection
        float d1, d2, end1X, end1Y;
        // Squared distances are enough here because only which endpoint is farther matters, so no
        // square root is taken.
        d1 = (x0-x1)*(x0-x1) + (y0-y1)*(y0-y1);
        d2 = (x0-x2)*(x0-x2) + (y0-y2)*(y0-y2);
        end1X = x1; end1Y = y1;
        // On a tie, as when the intersection lies midway, the second endpoint of the line is
        // taken.
        if (!(d1 > d2)) {
            end1X = x2; end1Y = y2;
        }
        float d3, d4, end2X, end2Y;
        d3 = (x0-x3)*(x0-x3) + (y0-y3)*(y0-y3);
        d4 = (x0-x4)*(x0-x4) + (y0-y4)*(y0-y4);
        end2X = x3; end2Y = y3;
        if (!(d3 > d4)) {
            end2X = x4; end2Y = y4;
        }
        float arm1X, arm2X, arm1Y, arm2Y;
        // Arms point from the intersection to the chosen endpoints, so the angle is measured at
        // the intersection.
        arm1X = end1X - x0; arm2X = end2X - x0; arm1Y = end1Y - y0; arm2Y = end2Y - y0;
        float dot = (arm1X*arm2X + arm1Y*arm2Y);
        float amod = (float) Math.sqrt(arm1X*arm1X + arm1Y*arm1Y);
        float bmod = (float) Math.sqrt(arm2X*arm2X + arm2Y*arm2Y);
        // dot/(|a||b|) is the cosine of the angle between the arms; acos returns it in radians
        // from 0 to pi.
        double ang = Math.acos(dot / (amod*bmod));
        // Radians to degrees with a seven-decimal pi; for example pi/2 becomes about 90.0000003,
        // which the rounding in redraw hides.
        double angle = ang*180/3.1415926;
        return (float)angle;
    }
    /**
     * Maps a touch position to bitmap pixels, assuming the image is scaled uniformly to fit the
     * view and centered. The smaller of the two view/image ratios is the fit scale; the leftover
     * space split in half gives the margins. Example: a 1920x1080 view and a 640x480 image give
     * ratios 3 and 2.25, so scale 2.25, offsetX (1920-1440)/2=240 and offsetY 0; a touch at
     * (560,540) maps to (142,240).
     */
    public final Point screenToImage(float x, float y) {
        float viewWidth = imageView.getWidth();
        float viewHeight = imageView.getHeight();
        float scaleWidth = viewWidth / imageWidth;
        float scaleHeight = viewHeight / imageHeight;
        float offsetX, offsetY;

        // Both branches compute the offsets the same way; only the chosen scale differs, and the
        // axis with the smaller ratio gets a zero offset.
        if (scaleWidth < scaleHeight) {
            viewScale = scaleWidth;
            offsetX = (viewWidth - viewScale*imageWidth) / 2;
            offsetY = (viewHeight - viewScale*imageHeight) / 2;
        } else {
            viewScale = scaleHeight;
            offsetX = (viewWidth - viewScale*imageWidth) / 2;
            offsetY = (viewHeight - viewScale*imageHeight) / 2;
        }
        // Removing the margin and dividing by the scale reverses the fit; the cast below then
        // truncates toward zero.
        x = (x - offsetX) / viewScale;
        y = (y - offsetY) / viewScale;
        return new Point((int) x, (int) y);
    }
    /**
     * Returns the center of the circle through three points, rounded to whole pixels. Each pair of
     * points gives a linear equation from equal distance to the center, a1*cx+b1*cy=c1 and
     * a2*cx+b2*cy=c2, solved by Cramer's rule. Example: (10,10),(30,10),(10,30) give a1=-20, b1=0,
     * c1=-400, a2=0, b2=20, c2=400, det=-400, so the center is (20,20).
     */
    public final Point circumcenter(Point pt1, Point pt2, Point pt3) {
        float a1, b1, c1, a2, b2, c2, det, cx, cy;
        // Subtracting |C-p2|^2 from |C-p1|^2 leaves an equation linear in the center, with these
        // coefficients and half the difference of squared norms as c1.
        a1 = pt1.x - pt2.x;
        b1 = pt1.y - pt2.y;
        c1 = (float) (Math.pow(pt1.x , 2) - Math.pow(pt2.x ,  2)
                + Math.pow(pt1.y , 2) - Math.pow(pt2.y , 2)) / 2;
        a2 = pt3.x - pt2.x;
        b2 = pt3.y - pt2.y;
        c2 = (float) (Math.pow(pt3.x , 2) - Math.pow(pt2.x, 2)
                + Math.pow(pt3.y , 2) - Math.pow(pt2.y , 2)) / 2;
        // A zero determinant means the three points are collinear or repeated, so no single circle
        // passes through them.
        det = a1 * b2 - a2 * b1;
        if (det == 0) {
            // In that case pt1 is returned, which makes the drawn radius zero.
            cx = pt1.x;
            cy = pt1.y;
        } else {
            cx = (b2 * c1 - b1 * c2) / det;
            cy = (a1 * c2 - a2 * c1) / det;
        }
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative coordinates.
        return new Point((int) (cx + 0.5), (int) (cy + 0.5));
    }

    /**
     * Rebuilds the whole overlay from state in three stages: copy the plain bitmap, handle the
     * working points of the active tool, then draw every shape in shapes. It is called after each
     * tap, nudge, undo, redo and dialog answer. A committing branch turns the points into a
     * ShapeRegion and zeroes them on the same call that placed the last point.
     */
    public final void redraw() {
        // Repainting the untouched bitmap first erases crosshairs and shapes from the previous
        // call, which is why every shape is drawn again below.
        canvas.drawBitmap(bitmap, imageRect, imageRect, paint);
        int startX, startY;
        double lineLength;
        // Looked up once per redraw from the current unit and shared by all shapes drawn below.
        double factor = getUnitFactor();
        switch (tool) {
            case 1: //Calibration
                // Each placed point gets a crosshair reaching 5 pixels each way in bitmap
                // coordinates.
                if (firstPoint.x != 0 && firstPoint.y != 0) {
                    canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                    canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
                }
                if (secondPoint.x != 0 && secondPoint.y != 0) {
                    canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                    canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
                }
                // The touch handler places only two calibration points and finishes through the
                // length dialog, which resets the tool itself; this reset runs only if a third
                // point is set as well.
                if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0
                        && thirdPoint.x != 0 && thirdPoint.y != 0) {
                    pointStep = 0;
                    firstPoint.y = firstPoint.x = 0;
                    secondPoint.y = secondPoint.x = 0;
                    thirdPoint.y = thirdPoint.x = 0;
                    tool = 0;
                }
                break;
            case 2: //Measure Line
                if (firstPoint.x != 0 && firstPoint.y != 0) {
                    canvas.drawLine(firstPoint.x-5, firstPoint.y, firstPoint.x+5, firstPoint.y, paint);
                    canvas.drawLine(firstPoint.x, firstPoint.y-5, firstPoint.x, firstPoint.y+5, paint);
                }
                if (secondPoint.x != 0 && secondPoint.y != 0) {
                    canvas.drawLine(secondPoint.x-5, secondPoint.y, secondPoint.x+5, secondPoint.y, paint);
                    canvas.drawLine(secondPoint.x, secondPoint.y-5, secondPoint.x, secondPoint.y+5, paint);
                }
                // The third tap commits the line: the first two points are its ends and the third
                // is where its length text goes.
                if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0
                        && thirdPoint.x != 0 && thirdPoint.y != 0) {
                    ShapeRegion obj = new ShapeRegion(2, unit, decimals, lineSize, color, fontSize);
                    obj.points.add(new Point(firstPoint.x, firstPoint.y));
                    obj.points.add(new Point(secondPoint.x, secondPoint.y));
                    obj.points.add(new Point(thirdPoint.x, thirdPoint.y));
                    shapes.add(obj);
                    pointStep = 0;
                    firstPoint.y = firstPoint.x = 0;
                    secondPoint.y = secondPoint.x = 0;
                    thirdPoint.y = thirdPoint.x = 0;
                }
                break;
            case 3: //Measure Circle
                if (firstPoint.x != 0 && firstPoint.y != 0) {
                    canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                    canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
                }
                if (secondPoint.x != 0 && secondPoint.y != 0) {
                    canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                    canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
                }
                // The circle tool marks three points, all on the circle's rim; the fourth tap, for
                // the value text, commits it without a marker of its own.
                if (thirdPoint.x != 0 && thirdPoint.y != 0) {
                    canvas.drawLine(thirdPoint.x - 5, thirdPoint.y, thirdPoint.x + 5, thirdPoint.y, paint);
                    canvas.drawLine(thirdPoint.x, thirdPoint.y - 5, thirdPoint.x, thirdPoint.y + 5, paint);
                }
                // All four points are needed: three define the circle through circumcenter and the
                // fourth anchors the three text lines.
                if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0
                        && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x != 0 && fourthPoint.y != 0) {
                    ShapeRegion obj = new ShapeRegion(3, unit, decimals, lineSize, color, fontSize);
                    obj.points.add(new Point(firstPoint.x, firstPoint.y));
                    obj.points.add(new Point(secondPoint.x, secondPoint.y));
                    obj.points.add(new Point(thirdPoint.x, thirdPoint.y));
                    obj.points.add(new Point(fourthPoint.x, fourthPoint.y));
                    shapes.add(obj);
                    pointStep = 0;
                    firstPoint.y = firstPoint.x = 0;
                    secondPoint.y = secondPoint.x = 0;
                    thirdPoint.y = thirdPoint.x = 0;
                    fourthPoint.y = fourthPoint.x = 0;
                }
                break;
            case 4: //Measure Angle
                if (firstPoint.x != 0 && firstPoint.y != 0) {
                    canvas.drawLine(firstPoint.x-5, firstPoint.y, firstPoint.x+5, firstPoint.y, paint);
                    canvas.drawLine(firstPoint.x, firstPoint.y-5, firstPoint.x, firstPoint.y+5, paint);
                }
                if (secondPoint.x != 0 && secondPoint.y != 0) {
                    canvas.drawLine(secondPoint.x-5, secondPoint.y, secondPoint.x+5, secondPoint.y, paint);
                    canvas.drawLine(secondPoint.x, secondPoint.y-5, secondPoint.x, secondPoint.y+5, paint);
                }
                if (thirdPoint.x != 0 && thirdPoint.y != 0) {
                    canvas.drawLine(thirdPoint.x-5, thirdPoint.y, thirdPoint.x+5, thirdPoint.y, paint);
                    canvas.drawLine(thirdPoint.x, thirdPoint.y-5, thirdPoint.x, thirdPoint.y+5, paint);
                }
                // Points are taken as first arm end, vertex, second arm end and text position,
                // matching the order redraw passes to computeAngle.
                if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0
                        && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x != 0 && fourthPoint.y != 0) {
                    ShapeRegion obj = new ShapeRegion(4, unit, decimals, lineSize, color, fontSize);
                    obj.points.add(new Point(firstPoint.x, firstPoint.y));
                    obj.points.add(new Point(secondPoint.x, secondPoint.y));
                    obj.points.add(new Point(thirdPoint.x, thirdPoint.y));
                    obj.points.add(new Point(fourthPoint.x, fourthPoint.y));
                    shapes.add(obj);
                    pointStep = 0;
                    firstPoint.y = firstPoint.x = 0;
                    secondPoint.y = secondPoint.x = 0;
                    thirdPoint.y = thirdPoint.x = 0;
                    fourthPoint.y = fourthPoint.x = 0;
                }
                break;
            case 5: //Measure rectangle
                if (firstPoint.x != 0 && firstPoint.y != 0) {
                    canvas.drawLine(firstPoint.x-5, firstPoint.y, firstPoint.x+5, firstPoint.y, paint);
                    canvas.drawLine(firstPoint.x, firstPoint.y-5, firstPoint.x, firstPoint.y+5, paint);
                }
                if (secondPoint.x != 0 && secondPoint.y != 0) {
                    canvas.drawLine(secondPoint.x-5, secondPoint.y, secondPoint.x+5, secondPoint.y, paint);
                    canvas.drawLine(secondPoint.x, secondPoint.y-5, secondPoint.x, secondPoint.y+5, paint);
                }
                // Two opposite corners of the rectangle plus a third point for its text commit the
                // shape; only the corners get crosshairs.
                if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0
                        && thirdPoint.x != 0 && thirdPoint.y != 0) {
                    ShapeRegion obj = new ShapeRegion(5, unit, decimals, lineSize, color, fontSize);
                    obj.points.add(new Point(firstPoint.x, firstPoint.y));
                    obj.points.add(new Point(secondPoint.x, secondPoint.y));
                    obj.points.add(new Point(thirdPoint.x, thirdPoint.y));
                    shapes.add(obj);
                    pointStep = 0;
                    firstPoint.y = firstPoint.x = 0;
                    secondPoint.y = secondPoint.x = 0;
                    thirdPoint.y = thirdPoint.x = 0;
                }
                break;
            case 6: //Text tool
                // The first text tap only opens the input dialog, so this branch acts once the
                // second tap has set the position.
                if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0) {
                    // An empty answer, or a dialog closed without OK, still resets the points but
                    // adds no shape.
                    if (pendingText != null && pendingText.length() > 0) {
                        ShapeRegion obj = new ShapeRegion(6, unit, decimals, lineSize, color, fontSize);
                        obj.points.add(new Point(secondPoint.x, secondPoint.y));
                        obj.label = pendingText;
                        shapes.add(obj);
                    }
                    // Reset even when no text was added, so the next tap starts a new label.
                    pointStep = 0;
                    firstPoint.y = firstPoint.x = 0;
                    secondPoint.y = secondPoint.x = 0;
                }
                break;
            case 8:
                if (firstPoint.x != 0 && firstPoint.y != 0) {
                    canvas.drawLine(firstPoint.x-5, firstPoint.y, firstPoint.x+5, firstPoint.y, paint);
                    canvas.drawLine(firstPoint.x, firstPoint.y-5, firstPoint.x, firstPoint.y+5, paint);
                }
                if (secondPoint.x != 0 && secondPoint.y != 0) {
                    canvas.drawLine(secondPoint.x-5, secondPoint.y, secondPoint.x+5, secondPoint.y, paint);
                    canvas.drawLine(secondPoint.x, secondPoint.y-5, secondPoint.x, secondPoint.y+5, paint);
                }
                if (thirdPoint.x != 0 && thirdPoint.y != 0) {
                    canvas.drawLine(thirdPoint.x-5, thirdPoint.y, thirdPoint.x+5, thirdPoint.y, paint);
                    canvas.drawLine(thirdPoint.x, thirdPoint.y-5, thirdPoint.x, thirdPoint.y+5, paint);
                }
                // Same four-point collection as the circle and angle tools, committed as type 8;
                // the drawing loop below draws nothing for that type.
                if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0
                        && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x != 0 && fourthPoint.y != 0) {
                    ShapeRegion obj = new ShapeRegion(8, unit, decimals, lineSize, color, fontSize);
                    obj.points.add(new Point(firstPoint.x, firstPoint.y));
                    obj.points.add(new Point(secondPoint.x, secondPoint.y));
                    obj.points.add(new Point(thirdPoint.x, thirdPoint.y));
                    obj.points.add(new Point(fourthPoint.x, fourthPoint.y));
                    shapes.add(obj);
                    pointStep = 0;
                    firstPoint.y = firstPoint.x = 0;
                    secondPoint.y = secondPoint.x = 0;
                    thirdPoint.y = thirdPoint.x = 0;
                    fourthPoint.y = fourthPoint.x = 0;
                }
                break;
        }
        // Shapes are drawn in list order, so later ones paint over earlier ones.
        int count = shapes.size();
        String dataString;
        for (int i = 0; i < count; i++) {
            ShapeRegion obj = shapes.get(i);
            double px, py;
            switch (obj.type) {
                // Type 1 shares the line drawing of type 2.
                case 1:
                case 2: //line
                    paint.setColor(obj.color);
                    paint.setStrokeWidth(obj.lineWidth);
                    canvas.drawLine(obj.points.get(0).x, obj.points.get(0).y, obj.points.get(1).x, obj.points.get(1).y, paint);
                    paint.setColor(obj.color);

                    //draw text
                    paint.setTextSize(obj.fontSize);
                    // The pixel deltas are scaled before taking the length. Example: a delta of
                    // (30,40) with scale 1.5 on both axes gives a length of 75.
                    lineLength = Math.sqrt(Math.pow((obj.points.get(1).y - obj.points.get(0).y) * scaleY, 2) + Math.pow((obj.points.get(1).x - obj.points.get(0).x) * scaleX, 2));
                    // Length after unit factor and calibration. Example: 75 with factor 0.379187
                    // and magRatio 2 gives about 14.22.
                    px = lineLength * factor / magRatio;
                    // The third stored point is the text baseline position.
                    startY = obj.points.get(2).y;
                    // Rounds half up to obj.decimals places. For example, 12.3456 at 2 decimals
                    // becomes 1235 / 100 = 12.35. Any setting other than 2 to 5 rounds to 1 decimal.
                    dataString = String.format("L:%s%s", Double.toString(obj.decimals==2?(Math.round(px * 100) *1.0 / 100):(obj.decimals==3?(Math.round(px * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(px * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(px * 100000) *1.0 / 100000):(Math.round(px * 10) *1.0 / 10))))), unit);
                    canvas.drawText(dataString, obj.points.get(2).x, startY, paint);
                    break;
                case 3: //Circle
                    paint.setColor(obj.color);
                    paint.setStrokeWidth(obj.lineWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    // Center recomputed from the three rim points on every redraw; it is not
                    // stored in the shape.
                    Point center = circumcenter(obj.points.get(0), obj.points.get(1), obj.points.get(2));
                    // Radius in unscaled bitmap pixels, since the circle is drawn on the bitmap
                    // itself.
                    px = Math.sqrt(Math.pow((center.y - obj.points.get(0).y) * 1.0, 2) + Math.pow((center.x - obj.points.get(0).x) * 1.0, 2));
                    canvas.drawCircle(center.x, center.y, (float) px, paint);
                    // Radius again, now with scaleX and scaleY applied, as the value to measure;
                    // with equal scales it is the drawing radius times that scale.
                    px = Math.sqrt(Math.pow((center.y - obj.points.get(0).y) * scaleY, 2) + Math.pow((center.x - obj.points.get(0).x) * scaleX, 2));
                    paint.setColor(obj.color);

                    //draw text
                    paint.setTextSize(obj.fontSize);
                    paint.setStyle(Paint.Style.FILL);
                    // Radius converted first; area pi*r^2 and circumference 2*pi*r are then taken
                    // from the unrounded radius, so they can differ slightly from values computed
                    // from the printed radius.
                    px = px * factor / magRatio;
                    // Example: a converted radius of 2 gives an area of 12.566... and a
                    // circumference of the same value, both printed as 12.57 at 2 decimals.
                    py = Math.PI * px * px;
                    lineLength = 2 * Math.PI * px;
                    px = obj.decimals==2?(Math.round(px * 100) *1.0 / 100):(obj.decimals==3?(Math.round(px * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(px * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(px * 100000) *1.0 / 100000):(Math.round(px * 10) *1.0 / 10))));
                    py = obj.decimals==2?(Math.round(py * 100) *1.0 / 100):(obj.decimals==3?(Math.round(py * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(py * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(py * 100000) *1.0 / 100000):(Math.round(py * 10) *1.0 / 10))));
                    lineLength = obj.decimals==2?(Math.round(lineLength * 100) *1.0 / 100):(obj.decimals==3?(Math.round(lineLength * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(lineLength * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(lineLength * 100000) *1.0 / 100000):(Math.round(lineLength * 10) *1.0 / 10))));
                    // The fourth point anchors the text; the three lines are spaced one font size
                    // apart below it.
                    startX = obj.points.get(3).x;
                    startY = obj.points.get(3).y;
                    dataString = String.format("R:%s%s", Double.toString(px), unit);
                    canvas.drawText(dataString, startX, startY, paint);
                    dataString = String.format("A:%s%s\u00B2", Double.toString(py), unit);
                    canvas.drawText(dataString, startX, startY+obj.fontSize, paint);
                    dataString = String.format("C:%s%s", Double.toString(lineLength), unit);
                    canvas.drawText(dataString, startX, startY+obj.fontSize*2, paint);
                    break;
                case 4: //Angle
                    paint.setColor(obj.color);
                    paint.setStrokeWidth(obj.lineWidth);
                    canvas.drawLine(obj.points.get(0).x, obj.points.get(0).y, obj.points.get(1).x, obj.points.get(1).y, paint);
                    canvas.drawLine(obj.points.get(1).x, obj.points.get(1).y, obj.points.get(2).x, obj.points.get(2).y, paint);
                    // The two lines passed share the vertex (second point), so the intersection is
                    // that vertex and the angle is the one between the drawn arms. The value is in
                    // degrees and does not depend on unit or calibration.
                    px = computeAngle(obj.points.get(0).x, obj.points.get(0).y, obj.points.get(1).x, obj.points.get(1).y, obj.points.get(1).x, obj.points.get(1).y, obj.points.get(2).x, obj.points.get(2).y);
                    paint.setColor(obj.color);
                    paint.setTextSize(obj.fontSize);
                    px = obj.decimals==2?(Math.round(px * 100) *1.0 / 100):(obj.decimals==3?(Math.round(px * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(px * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(px * 100000) *1.0 / 100000):(Math.round(px * 10) *1.0 / 10))));
                    // The fourth stored point anchors the angle text.
                    startX = obj.points.get(3).x;
                    startY = obj.points.get(3).y;
                    dataString = Double.toString(px) + "°";
                    canvas.drawText(dataString, startX, startY, paint);
                    break;
                case 5: //Measure rectangle
                    paint.setColor(obj.color);
                    paint.setStrokeWidth(obj.lineWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    // drawRect takes the corners as tapped; the width and height below use
                    // absolute differences, so any corner order gives positive sizes.
                    canvas.drawRect(obj.points.get(0).x, obj.points.get(0).y, obj.points.get(1).x, obj.points.get(1).y, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(obj.color);

                    //draw text
                    paint.setTextSize(obj.fontSize);
                    // Width and height are scaled per axis before conversion.
                    double width = Math.abs(obj.points.get(1).x - obj.points.get(0).x) * scaleX;
                    double height = Math.abs(obj.points.get(1).y - obj.points.get(0).y) * scaleY;
                    px = width * factor / magRatio;
                    py = height * factor / magRatio;
                    // Area uses the unrounded width and height. Example: 10.004 by 3 gives 30.012,
                    // printed as 30.01 at 2 decimals while the width shows as 10.0.
                    lineLength = px*py;
                    px = obj.decimals==2?(Math.round(px * 100) *1.0 / 100):(obj.decimals==3?(Math.round(px * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(px * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(px * 100000) *1.0 / 100000):(Math.round(px * 10) *1.0 / 10))));
                    py = obj.decimals==2?(Math.round(py * 100) *1.0 / 100):(obj.decimals==3?(Math.round(py * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(py * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(py * 100000) *1.0 / 100000):(Math.round(py * 10) *1.0 / 10))));
                    lineLength = obj.decimals==2?(Math.round(lineLength * 100) *1.0 / 100):(obj.decimals==3?(Math.round(lineLength * 1000) *1.0 / 1000):(obj.decimals==4?((Math.round(lineLength * 10000) *1.0 / 10000)):(obj.decimals==5?(Math.round(lineLength * 100000) *1.0 / 100000):(Math.round(lineLength * 10) *1.0 / 10))));
                    startX = obj.points.get(2).x;
                    startY = obj.points.get(2).y;
                    dataString = String.format("W:%s%s", Double.toString(px), unit);
                    canvas.drawText(dataString, startX, startY, paint);
                    dataString = String.format("H:%s%s", Double.toString(py), unit);
                    canvas.drawText(dataString, startX, startY+obj.fontSize, paint);
                    dataString = String.format("A:%s%s\u00B2", Double.toString(lineLength), unit);
                    canvas.drawText(dataString, startX, startY+obj.fontSize*2, paint);
                    break;
                case 6: //Label
                    paint.setColor(obj.color);
                    paint.setTextSize(obj.fontSize);
                    // A label stores one point, used as the text baseline start.
                    canvas.drawText(obj.label, obj.points.get(0).x, obj.points.get(0).y, paint);
                    break;
                // Type 8 shapes stay in the list, so they count for undo, redo, saving and the
                // exit warning, but draw nothing.
                case 8:
                    break;
            }
        }
        // Hands the updated copy back to the view so the new overlay appears.
        imageView.setImageBitmap(drawBitmap);
    }
    // below Android 11 the directory above the "/Android" tree is used
    static String getStorageDir(Context context) {
        // Returns the base folder for saved images as an absolute path. getExternalFilesDir must
        // not return null; requireNonNull throws if it does.
        String path;
        File directory;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            directory = context.getExternalFilesDir(null);
            path = Objects.requireNonNull(directory).getAbsolutePath();
        } else {
            directory = context.getExternalFilesDir(null);
            // Climbs parent folders until the path no longer contains "/Android". Example:
            // /storage/emulated/0/Android/data/x/files climbs to /storage/emulated/0.
            do {
                directory = Objects.requireNonNull(directory).getParentFile();
            } while (Objects.requireNonNull(directory).getAbsolutePath().contains("/Android"));
            path = Objects.requireNonNull(directory).getAbsolutePath();
        }
        return path;
    }
    /**
     * Reads style settings and the stored calibration from private shared preferences and shows
     * the calibration label. It looks up the MagText view, so it must run after setContentView.
     */
    void loadSettings() {
        // Kept in prefs so onActivityResult and the calibration dialog use the same preferences
        // later.
        prefs = getSharedPreferences("HiviewPlus3Preferences", Activity.MODE_PRIVATE);
        unit = prefs.getString("string_unit", "mm");
        decimals = prefs.getInt("int_decimal", 2);
        color = prefs.getInt("int_color", Color.RED);
        lineSize = prefs.getInt("int_line_size", 2);
        fontSize = prefs.getInt("int_font_size", 24);
        // The default "0-0" loads as no calibration.
        String nMagSet = prefs.getString("nMagSet", "0-0");
        // Splits at the '-' before the ratio (the last one, or the one before the ratio's own
        // exponent "E-n"), so a label may hold '-' too.
        String[] strings = nMagSet.split("-(?=[^-]*(E-\\d+)?$)", 2);
        // Examples of the split: "Lens-2.5" gives "Lens" and "2.5"; "A-B-1.0E-4" gives "A-B" and
        // "1.0E-4". A value with no '-' leaves one element, and the next line then throws.
        magLabel = strings[0];
        // A ratio part that is not a number makes parseFloat throw NumberFormatException.
        magRatio = Float.parseFloat(strings[1]);
        // Zero or negative counts as uncalibrated and the label is shown as "none".
        if (magRatio <= 0) {
            magLabel = "";
            magRatio = 0;
            TextView txt = findViewById(R.id.MagText);
            txt.setText("none");
        } else {
            TextView txt = findViewById(R.id.MagText);
            txt.setText(String.format(Locale.getDefault(), "%s", magLabel));
        }
    }

    /**
     * Maps the unit string to a fixed multiplier used in every length conversion and in
     * calibration; an unknown unit gets the "mm" value. The "um" value is 1000 times the "mm" one,
     * and the "mil" value is 1000 times the "inch" one.
     */
    public double getUnitFactor(){
        double factor;
        switch (unit) {
            case "um":
                factor = 379.187;
                break;
            case "mm":
                factor = 0.379187;
                break;
            case "mil":
                factor = 14.9286;
                break;
            case "inch":
                factor = 0.0149286;
                break;
            default:
                factor = 0.379187;
                break;
        }
        return factor;
    }
    /**
     * Returning from the settings screen with OK rereads the style settings into the fields used
     * for new shapes. Since redraw formats every shape with the current unit and factor, a unit
     * change here also changes the figures of existing shapes at the next redraw. paint is not
     * updated here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1000 is the request code the settings button passes to startActivityForResult.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            unit = prefs.getString("string_unit", "mm");
            decimals = prefs.getInt("int_decimal", 2);
            color = prefs.getInt("int_color", Color.RED);
            fontSize = prefs.getInt("int_font_size", 24);
            lineSize = prefs.getInt("int_line_size", 2);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Sets up the window, the tool menu, the button listeners and the image with its canvas, in
     * that order; the image part needs the layout views and loadSettings must run before paint
     * takes its color.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before content is set, so this stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_measure);
        // Order here fixes grid positions 0 to 5, which the click handler maps to tools 1 to 6.
        String[] modules = {
                getString(R.string.string_calibration),
                getString(R.string.string_line),
                getString(R.string.string_circle),
                getString(R.string.string_angle),
                getString(R.string.string_rectangle),
                getString(R.string.string_text)
        };
        int[] drawables = {
                R.drawable.calibration, R.drawable.line, R.drawable.circle, R.drawable.angle, R.drawable.rectangle, R.drawable.text
        };
        // The dialog is created once and reused, so the menu keeps its adapter and listener
        // between openings.
        menuView = View.inflate(this, R.layout.gridview_measuremenu,null);
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(menuView);
        // The menu key closes the open menu; returning false still lets the key go through normal
        // handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU ){
                    dialog.dismiss();
                }
                return false;
            }
        });
        menuGrid = menuView.findViewById(R.id.gridmeasureview);
        SimpleAdapter adapter = createMenuAdapter(modules, drawables);
        menuGrid.setAdapter(adapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Calibration and text can always be chosen; the four measuring tools need
                // magRatio above zero, because all their values divide by it.
                switch (position) {
                    case 0:
                        tool = 1;
                        Toast.makeText(getApplicationContext(), getString(R.string.CAL), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        if (magRatio <= 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            tool = 2;
                            Toast.makeText(getApplicationContext(), getString(R.string.line), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        if (magRatio <= 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            tool = 3;
                            Toast.makeText(getApplicationContext(), getString(R.string.circle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        if (magRatio <= 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            tool = 4;
                            Toast.makeText(getApplicationContext(), getString(R.string.angle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        if (magRatio <= 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.string_Invalide), Toast.LENGTH_SHORT).show();
                        } else {
                            tool = 5;
                            Toast.makeText(getApplicationContext(), getString(R.string.rectangle), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 5:
                        tool = 6;
                        Toast.makeText(getApplicationContext(), getString(R.string.text), Toast.LENGTH_SHORT).show();
                        break;
                }
                // The menu closes after any pick, including a refused one.
                dialog.dismiss();
            }
        });
        // Each button listener lightens the background on press and restores it on release, acting
        // only on release. Returning true keeps the rest of the gesture coming to this view, which
        // is what lets ACTION_UP arrive.
        findViewById(R.id.ButtonSAVE).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        // Save sends the image to one of two folders depending on whether shapes
                        // are drawn.
                        String pathExternal = getStorageDir(MeasureActivity.this);
                        if (shapes.size() > 0) {
                            pathExternal += "/3RAnytySavedPath/";
                        } else {
                            pathExternal += "/3RAnytyImage/";
                        }
                        // FileOutputStream fails if the folder does not exist; that ends in the
                        // catch and shows the error toast.
                        FileOutputStream outStream;
                        // File names use the current time in milliseconds, so saves at different
                        // moments do not overwrite each other.
                        String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
                        String filePath = pathExternal + filename;
                        try {
                            outStream = new FileOutputStream(filePath);
                            // drawBitmap holds the overlay as well as the image, so the saved JPEG
                            // at quality 90 shows the measurements.
                            drawBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                            outStream.flush();
                            outStream.close();
                            Toast.makeText(getApplicationContext(), filename + " is saved", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), filename + " saved error", Toast.LENGTH_SHORT).show();
                        }
                        // The activity closes after the attempt whether or not the write worked.
                        finish();
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ButtonUNDO).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        // Undo moves the newest shape onto undoneShapes; redo takes the newest one
                        // back, so repeated undo then redo restores shapes in their original
                        // order.
                        int count = shapes.size();
                        if (count > 0) {
                            ShapeRegion obj = shapes.get(count-1);
                            undoneShapes.add(obj);
                            shapes.remove(count-1);
                        }
                        redraw();
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ButtonREDO).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        int count = undoneShapes.size();
                        if (count > 0) {
                            ShapeRegion obj = undoneShapes.get(count-1);
                            shapes.add(obj);
                            undoneShapes.remove(count-1);
                        }
                        redraw();
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ButtonSETTING).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        // Working tool and step are cleared before leaving, but the points
                        // themselves are not zeroed here.
                        pointStep = 0;
                        tool = 0;
                        Intent intent = new Intent();
                        intent.putExtra("WiFiORIMAGE", false);
                        intent.putExtra("SettingContent", "");
                        intent.putExtra("int_image_width", String.valueOf(640));
                        intent.putExtra("int_image_height", String.valueOf(480));
                        intent.setClass(MeasureActivity.this,SettingActivity.class);
                        // Request code 1000 is what onActivityResult checks to reload the
                        // settings.
                        startActivityForResult(intent,1000);
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ButtonFILE).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        // Unlike save, this button writes a file only when shapes exist, and then
                        // always finishes.
                        if (shapes.size() > 0) {
                            String pathExternal = getStorageDir(MeasureActivity.this);
                            pathExternal += "/3RAnytySavedPath/";
                            //create image file
                            FileOutputStream outStream;
                            String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
                            String filePath = pathExternal + filename;
                            try {
                                outStream = new FileOutputStream(filePath);
                                drawBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                                outStream.flush();
                                outStream.close();
                                Toast.makeText(getApplicationContext(), filename + " is saved", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), filename + " saved error", Toast.LENGTH_SHORT).show();
                            }
                        }
                        finish();
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ButtonMeasurement).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        // dialog is already built in onCreate; this builds a fresh one only if the
                        // field is null.
                        if (dialog == null) {
                            dialog = new AlertDialog.Builder(MeasureActivity.this).setView(menuView).show();
                        } else {
                            dialog.show();
                        }
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ArrowUp).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        // Arrow buttons move the point chosen by pointStep by 3 bitmap pixels; up
                        // lowers y because bitmap y grows downward. A pointStep of 0 or 5 moves
                        // nothing but still redraws.
                        if (pointStep == 1) {
                            firstPoint.y = firstPoint.y - 3;
                        } else if (pointStep == 2) {
                            secondPoint.y = secondPoint.y - 3;
                        } else if (pointStep == 3) {
                            thirdPoint.y = thirdPoint.y - 3;
                        } else if (pointStep == 4) {
                            fourthPoint.y = fourthPoint.y - 3;
                        }
                        redraw();
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ArrowDown).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        if (pointStep == 1) {
                            firstPoint.y = firstPoint.y + 3;
                        } else if (pointStep == 2) {
                            secondPoint.y = secondPoint.y + 3;
                        } else if (pointStep == 3) {
                            thirdPoint.y = thirdPoint.y + 3;
                        } else if (pointStep == 4) {
                            fourthPoint.y = fourthPoint.y + 3;
                        }
                        redraw();
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ArrowLeft).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        if (pointStep == 1) {
                            firstPoint.x = firstPoint.x - 3;
                        } else if (pointStep == 2) {
                            secondPoint.x = secondPoint.x - 3;
                        } else if (pointStep == 3) {
                            thirdPoint.x = thirdPoint.x - 3;
                        } else if (pointStep == 4) {
                            fourthPoint.x = fourthPoint.x - 3;
                        }
                        redraw();
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.ArrowRight).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.buttonbkgndlight);
                        break;
                }
                switch(action)
                {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.buttonbkgnd);
                        if (pointStep == 1) {
                            firstPoint.x = firstPoint.x + 3;
                        } else if (pointStep == 2) {
                            secondPoint.x = secondPoint.x + 3;
                        } else if (pointStep == 3) {
                            thirdPoint.x = thirdPoint.x + 3;
                        } else if (pointStep == 4) {
                            fourthPoint.x = fourthPoint.x + 3;
                        }
                        redraw();
                        break;
                }
                return true;
            }
        });
        // The image arrives as encoded bytes in the "bitmap" extra and is decoded once.
        Intent intent = getIntent();
        if (intent != null){
            // A "bitmap" extra holding encoded image bytes is required. If it is absent, jpeg is
            // null and this line throws.
            byte[] jpeg = intent.getByteArrayExtra("bitmap");
            bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
        // The view first shows the plain image; drawBitmap takes its place at the first redraw.
        imageView = findViewById(R.id.measureview);
        imageView.setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // Integer sizes for the aspect ratio below.
        int bitmapWidth = Math.round(imageWidth), bitmapHeight = Math.round(imageHeight);
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        // Fits the bitmap into the display keeping its aspect: full display width first, then full
        // height if that height would overflow. Example: a 640x480 image on a 2340x1080 display
        // gives h=1755, too tall, so h=1080 and w=1440.
        int w = displayWidth, h = displayHeight;
        float aspectRatio = (float) bitmapWidth/bitmapHeight;
        h = (int)(w/aspectRatio);
        if(h>displayHeight){
            h = displayHeight;
            w = (int)(h*aspectRatio);
        }
        // Continuing the example, scaleX and scaleY are both 1440/640 = 2.25. These use display
        // metrics, not the image view's size that screenToImage uses.
        scaleX = w/imageWidth;
        scaleY = h/imageHeight;
        imageRect = new Rect();
        imageRect.left = 0;
        imageRect.top = 0;
        imageRect.right = (int) imageWidth;
        imageRect.bottom = (int) imageHeight;
        // Canvas needs a mutable bitmap, so a mutable copy is made; RGB_565 drops any alpha
        // channel.
        drawBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        canvas = new Canvas(drawBitmap);
        // Settings load before paint is made so it takes the stored color and line size.
        loadSettings();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(lineSize);
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back goes to confirmExit, which asks first when shapes exist; every key returns false
        // here.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            confirmExit("Are you sure exit?");
        }
        return false;
    }
    /**
     * Acts only on ACTION_DOWN. For the active tool it places the next working point where none is
     * placed yet, then redraws so a complete set can be committed. Calibration and the first text
     * or rectangle tap return early to open a dialog or show a hint.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action;
        action = MotionEventCompat.getActionMasked(event);
        // Converted for every event type, which also updates viewScale even when the action is
        // ignored.
        Point point = screenToImage(event.getX(0),event.getY(0));
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                switch (tool) {
                    case 1: //Calibration
                        // Calibration places two points; a third tap while both are set opens the
                        // length dialog instead.
                        if (firstPoint.x == 0 && firstPoint.y == 0) {
                            pointStep = 1;
                            firstPoint.x = point.x;
                            firstPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x == 0 && secondPoint.y == 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 2;
                            secondPoint.x = point.x;
                            secondPoint.y = point.y;
                        } else {
                            // both points are placed: ask for the real length between them
                            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                                // The dialog collects a label and the real length between the two
                                // points.
                                AlertDialog.Builder calibrationBuilder = new AlertDialog.Builder(this);
                                calibrationBuilder.setIcon(android.R.drawable.btn_star);
                                calibrationBuilder.setTitle(getString(R.string.Enteractuallength));
                                View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog, null);
                                calibrationBuilder.setView(dialogView);
                                // Layout ids aside, the first field takes the label as text and
                                // the second takes the length as a decimal number.
                                final EditText labelInput = dialogView.findViewById(R.id.username);
                                labelInput.setInputType(InputType.TYPE_CLASS_TEXT);
                                final EditText lengthInput = dialogView.findViewById(R.id.password);
                                lengthInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                calibrationBuilder.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A label and a length above 0 are needed to calibrate.
                                                // Either way the tool and all working points are reset.
                                                String label = labelInput.getText().toString().trim();
                                                String length = lengthInput.getText().toString().trim();
                                                double actualLength = 0;
                                                try {
                                                    actualLength = Double.parseDouble(length);
                                                } catch (NumberFormatException e) {
                                                    // no number (empty, or only "."): not calibrated
                                                }
                                                if (label.length() > 0 && actualLength > 0) {
                                                    double factor = getUnitFactor();
                                                    // The scaled pixel distance times the unit factor,
                                                    // over 60; the next line multiplies by 60 again, so
                                                    // magRatio equals that distance times the factor
                                                    // divided by the real length.
                                                    double pixelLength = Math.sqrt(Math.pow((secondPoint.y - firstPoint.y) * scaleY, 2)
                                                            + Math.pow((secondPoint.x - firstPoint.x) * scaleX, 2)) * factor / 60.0;
                                                    // Example: a scaled distance of 150 with factor
                                                    // 0.379187 and a real length of 10 gives magRatio of
                                                    // about 5.688; a line of the same scaled length then
                                                    // shows 150*0.379187/5.688, which is 10.
                                                    magRatio = (float) (pixelLength / actualLength * 60.0);
                                                    magLabel = label;
                                                    TextView txt = findViewById(R.id.MagText);
                                                    txt.setText(label);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    // Stored as "label-ratio". loadSettings splits at
                                                    // the "-" before the ratio, so the value must keep
                                                    // exactly this shape to load again.
                                                    editor.putString("nMagSet", magLabel + "-" + magRatio);
                                                    // apply writes asynchronously; the fields are
                                                    // already updated, so this session uses the new
                                                    // ratio at once.
                                                    editor.apply();
                                                    Toast.makeText(getApplicationContext(), getString(R.string.finish_calibrate), Toast.LENGTH_SHORT).show();
                                                    tool = 0;
                                                    pointStep = 0;
                                                    firstPoint.y = firstPoint.x = 0;
                                                    secondPoint.y = secondPoint.x = 0;
                                                    thirdPoint.y = thirdPoint.x = 0;
                                                    fourthPoint.y = fourthPoint.x = 0;
                                                } else {
                                                    tool = 0;
                                                    pointStep = 0;
                                                    firstPoint.y = firstPoint.x = 0;
                                                    secondPoint.y = secondPoint.x = 0;
                                                    thirdPoint.y = thirdPoint.x = 0;
                                                    fourthPoint.y = fourthPoint.x = 0;
                                                    Toast.makeText(getApplicationContext(), getString(R.string.require_null), Toast.LENGTH_SHORT).show();
                                                }
                                                // Redraw removes the calibration crosshairs now that
                                                // the points are cleared.
                                                redraw();
                                            }
                                        });
                                calibrationBuilder.setNegativeButton(
                                        "Cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel drops the calibration and keeps the
                                                // previous magRatio.
                                                tool = 0;
                                                pointStep = 0;
                                                firstPoint.y = firstPoint.x = 0;
                                                secondPoint.y = secondPoint.x = 0;
                                                thirdPoint.y = thirdPoint.x = 0;
                                                fourthPoint.y = fourthPoint.x = 0;
                                                redraw();
                                            }
                                        });
                                calibrationBuilder.show();
                            }
                            // Returns early so the shared redraw below does not run while the
                            // dialog is open.
                            return super.onTouchEvent(event);
                        }
                        break;
                    case 2: //Measure Line
                        // Line taps go first end, second end, then text position; the third tap
                        // completes the set and redraw commits it.
                        if (firstPoint.x == 0 && firstPoint.y == 0 && secondPoint.x == 0 && secondPoint.y == 0) {
                            pointStep = 1;
                            firstPoint.x = point.x;
                            firstPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x == 0 && secondPoint.y == 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 2;
                            secondPoint.x = point.x;
                            secondPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 3;
                            thirdPoint.x = point.x;
                            thirdPoint.y = point.y;
                        } else {
                            pointStep = 4;
                        }
                        break;
                    // Circle taps go three rim points then text position, four in all before
                    // redraw commits.
                    case 3: //Measure Circle
                        if (firstPoint.x == 0 && firstPoint.y == 0 && secondPoint.x == 0 && secondPoint.y == 0) {
                            pointStep = 1;
                            firstPoint.x = point.x;
                            firstPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x == 0 && secondPoint.y == 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 2;
                            secondPoint.x = point.x;
                            secondPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 3;
                            thirdPoint.x = point.x;
                            thirdPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x == 0 && fourthPoint.y == 0) {
                            pointStep = 4;
                            fourthPoint.x = point.x;
                            fourthPoint.y = point.y;
                        } else {
                            pointStep = 5;
                        }
                        break;
                    // Angle taps go first arm end, vertex, second arm end, then text position.
                    case 4: //Measure Angle
                        if (firstPoint.x == 0 && firstPoint.y == 0 && secondPoint.x == 0 && secondPoint.y == 0) {
                            pointStep = 1;
                            firstPoint.x = point.x;
                            firstPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x == 0 && secondPoint.y == 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 2;
                            secondPoint.x = point.x;
                            secondPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 3;
                            thirdPoint.x = point.x;
                            thirdPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x == 0 && fourthPoint.y == 0) {
                            pointStep = 4;
                            fourthPoint.x = point.x;
                            fourthPoint.y = point.y;
                        } else {
                            pointStep = 5;
                        }
                        break;
                    // Rectangle taps go first corner, opposite corner, then text position.
                    case 5: //Measure Rectangle
                        if (firstPoint.x == 0 && firstPoint.y == 0 && secondPoint.x == 0 && secondPoint.y == 0) {
                            pointStep = 1;
                            firstPoint.x = point.x;
                            firstPoint.y = point.y;
                            // Redrawn here, so the marker is shown before the hint; the early
                            // return skips the second redraw at the end.
                            redraw();
                            Toast.makeText(getApplicationContext(), "Lower-right corner of rectangle", Toast.LENGTH_LONG).show();
                            return super.onTouchEvent(event);
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x == 0 && secondPoint.y == 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 2;
                            secondPoint.x = point.x;
                            secondPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 3;
                            thirdPoint.x = point.x;
                            thirdPoint.y = point.y;
                        } else {
                            pointStep = 4;
                        }
                        break;
                    // The first tap opens a text dialog and the second sets where the text goes.
                    case 6: //Text Tool
                        if (firstPoint.x == 0 && firstPoint.y == 0 && secondPoint.x == 0 && secondPoint.y == 0) {
                            pointStep = 1;
                            firstPoint.x = point.x;
                            firstPoint.y = point.y;
                            // The answer goes to pendingText and is used at the next tap. It is
                            // cleared here, so a dialog left without OK adds no earlier text.
                            pendingText = "";
                            // The dialog is modal, so the second tap can only come after it
                            // closes.
                            AlertDialog.Builder textBuilder = new AlertDialog.Builder(this);
                            final EditText textInput = new EditText(this);
                            textBuilder.setView(textInput);
                            textBuilder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Stored only on OK; redraw reads it when the second
                                            // tap arrives.
                                            pendingText = textInput.getEditableText().toString();
                                        }
                                    });
                            textBuilder.setNegativeButton(
                                    "CANCEL",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pendingText = "";
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog ad = textBuilder.create();
                            ad.show();
                            // Returns without redraw, since the text tool draws no marker for its
                            // first point.
                            return super.onTouchEvent(event);
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x == 0 && secondPoint.y == 0) {
                            // The second tap sets the text position; redraw then adds the label if
                            // pendingText is not empty.
                            pointStep = 2;
                            secondPoint.x = point.x;
                            secondPoint.y = point.y;
                        } else {
                            pointStep = 3;
                        }
                        break;
                    // Tool 8 collects four points like the circle and angle tools.
                    case 8:
                        if (firstPoint.x == 0 && firstPoint.y == 0 && secondPoint.x == 0 && secondPoint.y == 0) {
                            pointStep = 1;
                            firstPoint.x = point.x;
                            firstPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x == 0 && secondPoint.y == 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 2;
                            secondPoint.x = point.x;
                            secondPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x == 0 && thirdPoint.y == 0) {
                            pointStep = 3;
                            thirdPoint.x = point.x;
                            thirdPoint.y = point.y;
                        } else if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x == 0 && fourthPoint.y == 0) {
                            pointStep = 4;
                            fourthPoint.x = point.x;
                            fourthPoint.y = point.y;
                        } else {
                            pointStep = 5;
                        }
                        break;
                    // With no tool active a tap changes nothing and skips the redraw.
                    default:
                        return super.onTouchEvent(event);
                }
                // One redraw for every placed point, which shows its crosshair or commits the
                // finished shape.
                redraw();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
