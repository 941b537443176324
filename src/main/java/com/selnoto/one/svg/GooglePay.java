/*
 * Draws a fixed vector graphic with Codename One's Graphics by filling hard-coded paths, and
 * exposes it both as an Image and as a Painter that can be sized freely without pixel loss. Size
 * requests from the constructors, scale and scaled are stored in width and height, and
 * fixAspectRatio resolves a -1 side from the other one. Every drawing route (both drawImage
 * overloads, the Painter paint and toImage) ends in the sized drawImage, which builds a
 * translate-and-scale transform around the static paint routine and then restores the caller's
 * transform and translation. The fixed transform in paint maps the path coordinates to about a
 * unit square, and the outer scale stretches that square to the target size.
 */
package com.selnoto.one.svg;

import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Painter;
import com.codename1.ui.Transform;
import com.codename1.ui.geom.AffineTransform;
import com.codename1.ui.geom.GeneralPath;
import com.codename1.ui.geom.Rectangle;

import java.util.LinkedList;

/**
 * Holds no pixel data: super(null) passes no native image, and the size lives only in the two
 * fields below, which back the overridden getWidth and getHeight.
 */
public class GooglePay extends Image implements Painter {
    /**
     * Current target size in pixels; a side stays -1 only when both sides were given as -1.
     */
    private int width;
    private int height;


    /**
     * Base (null) constructor for GooglePay.
     */
    public GooglePay() {
        super(null);
        // Since the original size is 1 by 1, the default instance draws into a single pixel until
        // scale is called.
        width = getOrigWidth();
        height = getOrigHeight();
    }

    /**
     * Constructor that enables scaling of the image size without loosing quality
     */
    public GooglePay(int width, int height) {
       super(null);
       this.width = width;
       this.height = height;
       // Resolves a -1 side, e.g. new GooglePay(-1, 48) gives width round(48 * 1/1) = 48.
       fixAspectRatio();
    }
    
    /**
     * Returns the preferred width of this SVG.
     */
    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Returns the preferred height of this SVG.
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Sets the size of this SVG in place.
     */
    @Override
    public void scale(int width, int height) {
        this.width = width;
        this.height = height;
        // Changes this instance, unlike scaled, which leaves it untouched and returns a new one.
        fixAspectRatio();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public GooglePay scaled(int width, int height) {
        GooglePay svg = new GooglePay(width, height);
        svg.fixAspectRatio();
        return svg;
    }
    
    public Image toImage() {
        // 0x00000000 has alpha zero, so areas the paths leave uncovered stay transparent in the
        // returned image.
        Image img = Image.createImage(width, height, 0x00000000); // NOI18N
        Graphics g = img.getGraphics();
        this.drawImage(g, null, 0, 0, width, height);
        return img;
    }
    
    
    /**
     * Only a -1 side is derived, from the other side times the original aspect ratio; with both
     * original sizes 1 the ratio is 1, so the missing side copies the given one. Width is resolved
     * first, so if both are -1 width becomes round(-1 * 1) = -1 and height then stays -1 as well.
     */
    private void fixAspectRatio() {
        if(width == -1) {
            float orig = ((float)getOrigWidth())/((float)getOrigHeight());
            width = Math.round((float)height * orig);
        }
        if(height == -1) {
            float orig = ((float)getOrigHeight())/((float)getOrigWidth());
            height = Math.round((float)width * orig);
        }
    }
    
    
    @Override
    public Image fill(int width, int height) {
        // Builds a fresh instance at the requested size; the paths are redrawn at that size, so
        // nothing is resampled.
        return new GooglePay(width, height);
    }
    
    @Override
    public Image applyMask(Object mask) {
        // Returns a new instance at the current size; the mask argument is not read.
        return new GooglePay(width, height);
    }

    @Override
    protected void drawImage(Graphics g, Object nativeGraphics, int x, int y) {
        // Delegates to the sized overload using this instance's own width and height.
        drawImage(g, nativeGraphics, x, y, width, height);
    }

    /**
     * Reused by every sized drawImage call on this instance instead of allocating two transforms
     * per draw; savedTransform keeps the caller's transform so it can be put back after painting.
     */
    private Transform savedTransform = Transform.makeIdentity();
    private Transform paintTransform = Transform.makeIdentity();
    
    @Override
    protected void drawImage(Graphics g, Object nativeGraphics, int x, int y, int width, int height) {
		// The Graphics translation is kept apart from its transform, so it is read here, zeroed,
		// folded into the transform below, and re-applied at the end.
		int transX = g.getTranslateX();
		int transY = g.getTranslateY();
        // reset any existing transformations
		g.translate(-transX, -transY);
        g.getTransform(savedTransform);
        // Starting from a copy of the caller's transform keeps any rotation or scale already in
        // effect.
        paintTransform.setTransform(savedTransform);
		// With an original size of 1 by 1 the factors equal the target size, e.g. 200 by 100 gives
		// scalex 200 and scaley 100.
		float scalex = ((float)width)/((float)getOrigWidth());
		float scaley = ((float)height)/((float)getOrigHeight());
		// Translating before scaling keeps x and y in pixels; the reverse order would multiply the
		// offset by the scale factors.
		paintTransform.translate(x + transX, y + transY);
		paintTransform.scale(scalex, scaley);
        g.setTransform(paintTransform);
		paint(g);
        // Restores the transform before the translation, the reverse of the order in which they
        // were removed.
        g.setTransform(savedTransform);
		
		// restore environment
		g.translate(transX, transY);
    }
    
    /**
     * Draws in a coordinate space where the shapes span roughly 0 to 1; the transform already set
     * on g supplies the final placement and size.
     */
    private static void paint(Graphics g) {
        int alpha = g.getAlpha();
g.setAntiAliased(true);
g.setAntiAliasedText(true);
LinkedList<Transform> transformStack = new LinkedList<Transform>();
// The transform at entry is saved so the fixed mapping applied next can be undone before
// returning.
transformStack.push(g.getTransform());
// Maps path units to about a unit square: x = 922.7 maps to 922.7 * 0.0009140768 ≈ 0.843, and y =
// 570 to 0.16087753 + 570 * 0.0009140768 ≈ 0.682; drawn at 200 by 100, that point lands near pixel
// (168.7, 68.2).
g.transform(new AffineTransform( 0.0009140768f, 0.0f, 0.0f,0.0009140768f,0.000000f,0.16087753f).toTransform());
GeneralPath path;
path = new GeneralPath();
// Outer rounded outline, filled first so the later shapes are drawn over it.
path.moveTo(722.700000f,170.000000f);
path.lineTo(370.700000f,170.000000f);
path.curveTo(260.700000f,170.000000f,170.700010f,260.000000f,170.700010f,370.000000f);
path.lineTo(170.700010f,370.000000f);
path.curveTo(170.700010f,480.000000f,260.700000f,570.000000f,370.700000f,570.000000f);
path.lineTo(722.700000f,570.000000f);
path.curveTo(832.700000f,570.000000f,922.700000f,480.000000f,922.700000f,370.000000f);
path.lineTo(922.700000f,370.000000f);
path.curveTo(922.700000f,260.000000f,832.700000f,170.000000f,722.700000f,170.000000f);
path.closePath();
g.setColor(0xffffff);
g.fillShape(path);
// Two subpaths running in opposite directions, the inner one first, so the fill covers only the
// band between them and leaves the first shape visible inside under either winding rule.
path = new GeneralPath();
path.moveTo(722.700000f,186.200000f);
path.curveTo(747.400000f,186.200000f,771.400000f,191.100000f,794.000000f,200.700000f);
path.curveTo(815.900000f,210.000000f,835.500000f,223.300000f,852.500000f,240.200000f);
path.curveTo(869.400000f,257.100000f,882.700000f,276.800000f,892.000000f,298.700000f);
path.curveTo(901.600000f,321.300000f,906.500000f,345.300000f,906.500000f,370.000000f);
path.curveTo(906.500000f,394.700000f,901.600000f,418.700000f,892.000000f,441.300000f);
path.curveTo(882.700000f,463.200000f,869.400000f,482.800000f,852.500000f,499.800000f);
path.curveTo(835.600000f,516.700000f,815.900000f,530.000000f,794.000000f,539.300000f);
path.curveTo(771.400000f,548.900000f,747.400000f,553.800000f,722.700000f,553.800000f);
path.lineTo(370.700000f,553.800000f);
path.curveTo(346.000000f,553.800000f,322.000000f,548.900000f,299.400000f,539.300000f);
path.curveTo(277.500000f,530.000000f,257.900000f,516.700000f,240.900000f,499.800000f);
path.curveTo(224.000000f,482.900000f,210.700000f,463.200000f,201.400000f,441.300000f);
path.curveTo(191.800000f,418.700000f,186.900000f,394.700000f,186.900000f,370.000000f);
path.curveTo(186.900000f,345.300000f,191.800000f,321.300000f,201.400000f,298.700000f);
path.curveTo(210.700000f,276.800000f,224.000000f,257.200000f,240.900000f,240.200000f);
path.curveTo(257.800000f,223.300000f,277.500000f,210.000000f,299.400000f,200.700000f);
path.curveTo(322.000000f,191.100000f,346.000000f,186.200000f,370.700000f,186.200000f);
path.lineTo(722.700000f,186.200000f);
path.moveTo(722.700000f,170.000000f);
path.lineTo(370.700000f,170.000000f);
path.curveTo(260.700000f,170.000000f,170.700010f,260.000000f,170.700010f,370.000000f);
path.lineTo(170.700010f,370.000000f);
path.curveTo(170.700010f,480.000000f,260.700000f,570.000000f,370.700000f,570.000000f);
path.lineTo(722.700000f,570.000000f);
path.curveTo(832.700000f,570.000000f,922.700000f,480.000000f,922.700000f,370.000000f);
path.lineTo(922.700000f,370.000000f);
path.curveTo(922.700000f,260.000000f,832.700000f,170.000000f,722.700000f,170.000000f);
path.lineTo(722.700000f,170.000000f);
path.closePath();
// This colour stays set for the next three fills, which do not set their own.
g.setColor(0x3c4043);
g.fillShape(path);
path = new GeneralPath();
path.moveTo(529.300000f,384.200000f);
path.lineTo(529.300000f,444.700000f);
path.lineTo(510.099990f,444.700000f);
path.lineTo(510.099990f,295.300000f);
path.lineTo(561.000000f,295.300000f);
path.curveTo(573.900000f,295.300000f,584.900000f,299.600000f,593.900000f,308.200000f);
path.curveTo(603.100040f,316.800000f,607.700000f,327.300000f,607.700000f,339.700000f);
path.curveTo(607.700000f,352.400000f,603.100040f,362.900000f,593.900000f,371.400000f);
path.curveTo(585.000000f,379.900000f,574.000000f,384.100000f,561.000000f,384.100000f);
path.lineTo(529.300000f,384.100000f);
path.lineTo(529.300000f,384.200000f);
path.closePath();
// A second closed subpath inside the first, traced in the opposite direction, cuts an opening into
// the filled shape.
path.moveTo(529.300000f,313.700000f);
path.lineTo(529.300000f,365.800020f);
path.lineTo(561.399960f,365.800020f);
path.curveTo(568.999940f,365.800020f,575.399960f,363.200000f,580.399960f,358.100000f);
path.curveTo(585.499940f,353.000000f,588.100000f,346.800020f,588.100000f,339.800020f);
path.curveTo(588.100000f,332.900020f,585.500000f,326.800020f,580.399960f,321.700000f);
path.curveTo(575.399960f,316.400020f,569.100000f,313.800020f,561.399960f,313.800020f);
path.lineTo(529.300000f,313.800020f);
path.lineTo(529.300000f,313.700000f);
path.closePath();
g.fillShape(path);
path = new GeneralPath();
path.moveTo(657.900000f,339.100000f);
path.curveTo(672.100040f,339.100000f,683.300000f,342.900000f,691.500000f,350.500000f);
path.curveTo(699.700000f,358.100000f,703.800000f,368.500000f,703.800000f,381.700000f);
path.lineTo(703.800000f,444.700000f);
path.lineTo(685.500000f,444.700000f);
path.lineTo(685.500000f,430.500000f);
path.lineTo(684.700000f,430.500000f);
path.curveTo(676.800000f,442.200000f,666.200000f,448.000000f,653.000000f,448.000000f);
path.curveTo(641.700000f,448.000000f,632.300000f,444.700000f,624.700000f,438.000000f);
path.curveTo(617.100040f,431.300000f,613.300000f,423.000000f,613.300000f,413.000000f);
path.curveTo(613.300000f,402.400000f,617.300000f,394.000000f,625.300000f,387.800000f);
path.curveTo(633.300000f,381.500000f,644.000000f,378.400000f,657.300000f,378.400000f);
path.curveTo(668.700000f,378.400000f,678.100000f,380.500000f,685.399960f,384.700000f);
path.lineTo(685.399960f,380.300000f);
path.curveTo(685.399960f,373.600000f,682.800000f,368.000000f,677.499940f,363.300000f);
path.curveTo(672.199950f,358.600000f,665.999940f,356.300000f,658.899960f,356.300000f);
path.curveTo(648.199950f,356.300000f,639.699950f,360.800000f,633.499940f,369.900000f);
path.lineTo(616.599900f,359.300000f);
path.curveTo(625.900000f,345.800000f,639.700000f,339.100000f,657.900000f,339.100000f);
path.closePath();
// Same pattern: an inner subpath traced in the opposite direction leaves an opening in the shape
// above.
path.moveTo(633.100000f,413.300000f);
path.curveTo(633.100000f,418.300000f,635.199950f,422.500000f,639.500000f,425.800000f);
path.curveTo(643.700000f,429.100000f,648.700000f,430.800000f,654.400000f,430.800000f);
path.curveTo(662.500000f,430.800000f,669.700000f,427.800000f,676.000000f,421.800000f);
path.curveTo(682.300000f,415.800000f,685.500000f,408.800000f,685.500000f,400.700000f);
path.curveTo(679.500000f,396.000000f,671.200000f,393.600000f,660.500000f,393.600000f);
path.curveTo(652.700000f,393.600000f,646.200000f,395.500000f,641.000000f,399.200000f);
path.curveTo(635.700000f,403.100000f,633.100000f,407.800000f,633.100000f,413.300000f);
path.closePath();
g.fillShape(path);
path = new GeneralPath();
// A single closed outline with no inner subpath, filled solid.
path.moveTo(808.200000f,342.400000f);
path.lineTo(744.200000f,489.600000f);
path.lineTo(724.400000f,489.600000f);
path.lineTo(748.200000f,438.100000f);
path.lineTo(706.000000f,342.400000f);
path.lineTo(726.900000f,342.400000f);
path.lineTo(757.300050f,415.800000f);
path.lineTo(757.700100f,415.800000f);
path.lineTo(787.300050f,342.400000f);
path.lineTo(808.200000f,342.400000f);
path.closePath();
g.fillShape(path);
path = new GeneralPath();
// The four remaining fills each set their own colour and together form segments around a centre
// near (370, 370) in path units.
path.moveTo(452.930000f,372.000000f);
path.curveTo(452.930000f,365.740000f,452.370000f,359.750000f,451.330000f,353.990000f);
path.lineTo(370.849990f,353.990000f);
path.lineTo(370.849990f,386.990000f);
path.lineTo(417.200000f,387.000000f);
path.curveTo(415.320000f,397.980000f,409.270020f,407.340000f,400.000000f,413.580000f);
path.lineTo(400.000000f,434.990000f);
path.lineTo(427.590000f,434.990000f);
path.curveTo(443.700000f,420.080000f,452.930000f,398.040000f,452.930000f,372.000000f);
path.closePath();
g.setColor(0x4285f4);
g.fillShape(path);
path = new GeneralPath();
path.moveTo(400.010000f,413.580000f);
path.curveTo(392.330020f,418.759980f,382.440000f,421.789980f,370.870000f,421.789980f);
path.curveTo(348.520000f,421.789980f,329.560000f,406.729980f,322.770000f,386.430000f);
path.lineTo(294.310000f,386.430000f);
path.lineTo(294.310000f,408.509980f);
path.curveTo(308.410000f,436.490000f,337.390000f,455.689970f,370.870000f,455.689970f);
path.curveTo(394.010000f,455.689970f,413.450000f,448.080000f,427.600000f,434.979980f);
path.lineTo(400.010000f,413.580000f);
path.closePath();
g.setColor(0x34a853);
g.fillShape(path);
path = new GeneralPath();
path.moveTo(320.090000f,370.050000f);
path.curveTo(320.090000f,364.349980f,321.040000f,358.840000f,322.770000f,353.659980f);
path.lineTo(322.770000f,331.580000f);
path.lineTo(294.310000f,331.580000f);
path.curveTo(288.480000f,343.150000f,285.200000f,356.210000f,285.200000f,370.050000f);
path.curveTo(285.200000f,383.889980f,288.490020f,396.949980f,294.310000f,408.520000f);
path.lineTo(322.770000f,386.440000f);
path.curveTo(321.040000f,381.260000f,320.090000f,375.750000f,320.090000f,370.050000f);
path.closePath();
g.setColor(0xfabb05);
g.fillShape(path);
path = new GeneralPath();
path.moveTo(370.870000f,318.300000f);
path.curveTo(383.500000f,318.300000f,394.810000f,322.650000f,403.740000f,331.150000f);
path.lineTo(428.190000f,306.720000f);
path.curveTo(413.340000f,292.890000f,393.980000f,284.400000f,370.870000f,284.400000f);
path.curveTo(337.400000f,284.400000f,308.410000f,303.600000f,294.310000f,331.580000f);
path.lineTo(322.770000f,353.659980f);
path.curveTo(329.560000f,333.360000f,348.520000f,318.300000f,370.870000f,318.300000f);
path.closePath();
g.setColor(0xe94235);
g.fillShape(path);
// Pops the transform pushed at entry, undoing the fixed mapping.
g.setTransform(transformStack.pop());
// Puts back the alpha read at entry; the anti-aliasing flags set above are left as they are.
g.setAlpha(alpha);
    }
    
    @Override
    public boolean isAnimation() {
        return true;
    }
    
    /**
     * Lets the instance serve as a component Painter, stretched to the given rectangle rather than
     * drawn at its own width and height.
     */
    @Override
    public void paint(Graphics g, Rectangle rect) {
        drawImage(g, null, rect.getX(), rect.getY(),
                rect.getWidth(), rect.getHeight());
    }
    
    /**
     * Returning true makes Graphics route drawing through this class's drawImage overrides, since
     * there is no native image to draw.
     */
    @Override
    public boolean requiresDrawImage(){
        return true;
    }

    public static int getOrigX() {
        return 1;
    }

    public static int getOrigY() {
        return 1;
    }

    /**
     * Used as divisors for scaling and aspect ratio; at 1 the scale factor equals the target pixel
     * size and the aspect ratio is 1.
     */
    public static int getOrigHeight() {
        return 1;
    }

    public static int getOrigWidth() {
        return 1;
    }
    
}
