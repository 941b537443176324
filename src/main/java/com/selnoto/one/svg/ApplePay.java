/*
 * Draws a fixed vector picture, defined in a 166 by 106 unit coordinate space, as a Codename One
 * Image and Painter that can be scaled to any size. The target size lives in width and height, set
 * by the constructors or scale, where -1 in one dimension is resolved from the other by
 * fixAspectRatio. Every drawing entry point (drawImage, paint with a rectangle, toImage) funnels
 * into the six-argument drawImage. That method builds a transform mapping the 166 by 106 space
 * onto the target rectangle and then calls the static paint, which fills the hard-coded paths.
 */
package com.selnoto.one.svg;

import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Transform;
import com.codename1.ui.geom.GeneralPath;
import com.codename1.ui.geom.Rectangle;

import java.util.LinkedList;

public class ApplePay extends com.codename1.ui.Image implements com.codename1.ui.Painter {
    /**
     * Target drawing width in pixels; after fixAspectRatio it is either the caller's value or
     * derived from height.
     */
    private int width; 
    private int height; 
    /**
     * Scratch transforms reused by every drawImage call on this instance: t holds the graphics'
     * transform so it can be restored, and t2 is the composed transform used while painting. Each
     * call overwrites both.
     */
    private Transform t = Transform.makeIdentity();
    private Transform t2 = Transform.makeIdentity();
    
    /**
     * Width of the coordinate space the path data in paint is written in; drawImage divides the
     * target width by this to get the x scale factor.
     */
    public static int getOrigWidth() {
        return 166;
    }

    /**
     * Height of the source space; the y scale factor is the target height divided by it.
     */
    public static int getOrigHeight() {
        return 106;
    }

    /**
     * Origin of that coordinate space; the paths start at 0,0, so drawImage applies no extra
     * offset for it.
     */
    public static int getOrigX() {
        return 0;
    }

    public static int getOrigY() {
        return 0;
    }
    
    /**
     * Renders at the native 166 by 106 size, so drawImage's scale factors come out as 1.
     */
    public ApplePay() {
        super(null);
        width = getOrigWidth();
        height = getOrigHeight();
    }

    /**
     * Either dimension may be -1 to keep the native aspect ratio, e.g. new ApplePay(-1, 53) gives
     * width round(53 * 166 / 106) = 83.
     */
    public ApplePay(int w, int h) {
        super(null);
        width = w;
        height = h;
        fixAspectRatio();
    }

    /**
     * Reports the resolved target size, not the 166 by 106 source size.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Resizes this instance in place, with the same -1 rule as the constructor.
     */
    public void scale(int width, int height) {
        this.width = width;
        this.height = height;
        fixAspectRatio();
    }

    /**
     * Builds a separate instance and leaves this one untouched; the extra fixAspectRatio call
     * repeats the resolution the constructor already did.
     */
    public ApplePay scaled(int width, int height) {
        ApplePay  img = new ApplePay(width, height);
        img.fixAspectRatio();
        return img;
    }
    
    /**
     * Rasterizes the vector at its current size into a new mutable image created with fill value
     * 0, which in ARGB is fully transparent, so areas outside the paths stay clear.
     */
    public Image toImage() {
        Image copy = Image.createImage(width, height, 0);
        drawImage(copy.getGraphics(), null, 0, 0, width, height);
        return copy;
    }
    
    /**
     * Resolves a -1 dimension from the other using the 166:106 ratio. Example with height -1 and
     * width 332: aspect = 106 / 166, height = round(332 * 0.6386) = 212. Width is checked first,
     * so a width of -1 is computed from whatever height holds at that moment.
     */
    private void fixAspectRatio() {
        if(width == -1) {
            float ow = getOrigWidth();
            float oh = getOrigHeight();
            float aspect = ow / oh;
            width = Math.round(height * aspect);
        }
        if(height == -1) {
            float ow = getOrigWidth();
            float oh = getOrigHeight();
            float aspect = oh / ow;
            height = Math.round(width * aspect);
        }
    }
    
    /**
     * Returns a new instance of the requested size; the -1 rule applies, and this instance is not
     * modified.
     */
    public com.codename1.ui.Image fill(int width, int height) {
        return new ApplePay(width, height);
    }

    /**
     * Returns a new instance at this instance's current width and height, drawn from the same path
     * data.
     */
    public com.codename1.ui.Image applyMask(java.lang.Object mask) {
        return new ApplePay(width, height);
    }

    /**
     * Returning true makes Codename One draw this image through the drawImage overrides, which is
     * required because the image was constructed with a null native image.
     */
    public boolean requiresDrawImage() {
        return true;
    }
    
    /**
     * Draws at the current width and height.
     */
    protected void drawImage(com.codename1.ui.Graphics g, java.lang.Object nativeGraphics, int x, int y) {
        drawImage(g, nativeGraphics, x, y, width, height);
    }
    
    /**
     * Maps the 166 by 106 source space onto the rectangle x, y, w, h. Example: w = 83, h = 53
     * gives sx = 83 / 166 = 0.5 and sy = 53 / 106 = 0.5.
     */
    protected void drawImage(com.codename1.ui.Graphics g, java.lang.Object nativeGraphics, int x, int y, int w, int h) {
        // The graphics' translation is folded into the transform: it is reset to zero here,
        // re-added in t2's translate, and put back at the end, so the picture lands where the
        // caller expects whether the offset came from translate or from the transform.
        int txtr = g.getTranslateX();
        int tytr = g.getTranslateY();
        g.translate(-txtr, -tytr);
        // t receives the caller's current transform; t2 starts as a copy and has the placement
        // appended, so any existing rotation or scale on g still applies to the picture.
        g.getTransform(t);
        t2.setTransform(t);
        // Float division is required; integer division would truncate any width below 166 to a
        // factor of 0 and draw nothing visible.
        float sx = (float)w / ApplePay.getOrigWidth();
        float sy = (float)h / ApplePay.getOrigHeight();
        // Translate is appended before scale, so x and y stay in target pixels while only the path
        // coordinates get scaled.
        t2.translate(x + txtr, y + tytr); 
        t2.scale(sx, sy); 
        g.setTransform(t2);
        paint(g);
        // Restores the caller's transform and translation in reverse order of how they were
        // changed, so later drawing on g is unaffected.
        g.setTransform(t);
        g.translate(txtr, tytr);
    }
    
    /**
     * Painter entry point: fills the given rectangle, stretching the picture if its ratio differs
     * from 166:106.
     */
    public void paint(Graphics g, Rectangle rect) {
        drawImage(g, null, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }
    
    public boolean isAnimation() {
        return true;
    }

    /**
     * Fills the picture in source units, relying on the caller to have set the scaling transform.
     * Shapes are filled back to front, so later paths cover earlier ones where they overlap.
     */
    private static void paint(com.codename1.ui.Graphics g) {
        // The alpha read here is written back before returning; the antialiasing flags set below
        // are left on afterwards.
        int alpha = g.getAlpha();
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        LinkedList ffs;
        ffs = new LinkedList();
        // Outer closed shape covering the full 0 to 165.52 by 0 to 105.97 area with curved
        // corners, filled with color 0 (black).
        GeneralPath ffs1 = new GeneralPath();
        ffs1.moveTo(150.69807, 0.0);
        ffs1.lineTo(14.82318, 0.0);
        ffs1.curveTo(14.25728, 0.0, 13.69038, 0.0, 13.12549, 0.0033);
        ffs1.curveTo(12.64798, 0.0067, 12.17158, 0.012, 11.69518, 0.025);
        ffs1.curveTo(10.656179, 0.0531, 9.60828, 0.1144, 8.58228, 0.2988);
        ffs1.curveTo(7.5398803, 0.4864, 6.5698805, 0.7924, 5.62358, 1.2742);
        ffs1.curveTo(4.69328, 1.7472999, 3.84158, 2.3660998, 3.1034899, 3.1044998);
        ffs1.curveTo(2.3650799, 3.8428998, 1.7462798, 4.6932, 1.2732799, 5.6245);
        ffs1.curveTo(0.7913799, 6.5708, 0.4851799, 7.5410995, 0.29887992, 8.5843);
        ffs1.curveTo(0.113489926, 9.6105995, 0.051779926, 10.6583, 0.023779929, 11.6962);
        ffs1.curveTo(0.010979929, 12.172601, 0.0054899286, 12.649, 0.0023799278, 13.1253);
        ffs1.curveTo(-0.0009200722, 13.691401, 0.0001799278, 14.2571, 0.0001799278, 14.824201);
        ffs1.lineTo(0.0001799278, 91.142);
        ffs1.curveTo(0.0001799278, 91.7091, -0.0009200722, 92.27381, 0.0023799278, 92.84101);
        ffs1.curveTo(0.0054899277, 93.317314, 0.010979928, 93.79371, 0.023779929, 94.27011);
        ffs1.curveTo(0.05177993, 95.3071, 0.113489926, 96.3548, 0.29887992, 97.3808);
        ffs1.curveTo(0.4851799, 98.4244, 0.7913799, 99.394295, 1.2732799, 100.3407);
        ffs1.curveTo(1.74628, 101.271996, 2.3650799, 102.1234, 3.1034899, 102.860695);
        ffs1.curveTo(3.84158, 103.600296, 4.6932797, 104.218994, 5.62358, 104.690895);
        ffs1.curveTo(6.56988, 105.173996, 7.53988, 105.480095, 8.58228, 105.667595);
        ffs1.curveTo(9.60828, 105.85079, 10.65618, 105.91319, 11.69518, 105.94129);
        ffs1.curveTo(12.17158, 105.952095, 12.64798, 105.95849, 13.12549, 105.96069);
        ffs1.curveTo(13.69038, 105.965096, 14.25728, 105.965096, 14.82318, 105.965096);
        ffs1.lineTo(150.69807, 105.965096);
        ffs1.curveTo(151.26297, 105.965096, 151.82988, 105.965096, 152.39467, 105.96069);
        ffs1.curveTo(152.87108, 105.958496, 153.34749, 105.952095, 153.82607, 105.94129);
        ffs1.curveTo(154.86287, 105.91319, 155.91057, 105.85079, 156.93907, 105.667595);
        ffs1.curveTo(157.98007, 105.480095, 158.95027, 105.173996, 159.89667, 104.690895);
        ffs1.curveTo(160.82797, 104.218994, 161.67717, 103.600296, 162.41678, 102.860695);
        ffs1.curveTo(163.15398, 102.1234, 163.77277, 101.271996, 164.24698, 100.3407);
        ffs1.curveTo(164.72997, 99.394295, 165.03587, 98.4244, 165.22127, 97.3808);
        ffs1.curveTo(165.40677, 96.3548, 165.46696, 95.3071, 165.49507, 94.27011);
        ffs1.curveTo(165.50807, 93.79371, 165.51448, 93.317314, 165.51668, 92.84101);
        ffs1.curveTo(165.52107, 92.27381, 165.52107, 91.709114, 165.52107, 91.142);
        ffs1.lineTo(165.52107, 14.8242);
        ffs1.curveTo(165.52107, 14.2571, 165.52107, 13.6914, 165.51668, 13.125299);
        ffs1.curveTo(165.51448, 12.648999, 165.50807, 12.1726, 165.49507, 11.696199);
        ffs1.curveTo(165.46696, 10.658299, 165.40677, 9.6105995, 165.22127, 8.584299);
        ffs1.curveTo(165.03587, 7.541099, 164.72997, 6.570799, 164.24698, 5.6244993);
        ffs1.curveTo(163.77277, 4.693199, 163.15398, 3.8428993, 162.41678, 3.1044993);
        ffs1.curveTo(161.67717, 2.3660994, 160.82797, 1.7472993, 159.89667, 1.2741994);
        ffs1.curveTo(158.95027, 0.7923994, 157.98007, 0.48639935, 156.93907, 0.2987994);
        ffs1.curveTo(155.91057, 0.11439939, 154.86287, 0.053099394, 153.82607, 0.02499941);
        ffs1.curveTo(153.34749, 0.01199941, 152.87108, 0.0066994093, 152.39467, 0.0032994095);
        ffs1.curveTo(151.82988, 0.0, 151.26297, 0.0, 150.69807, 0.0);
        ffs1.lineTo(150.69807, 0.0);
        ffs1.closePath();
        g.setColor(0);
        g.fillShape(ffs1);
        // Same outline inset by about 3.53 units on every side, filled white (16777215 is
        // 0xFFFFFF) over the black one, leaving a black border about 3.5 units wide.
        GeneralPath ffs2 = new GeneralPath();
        ffs2.moveTo(150.69807, 3.532);
        ffs2.lineTo(152.36957, 3.5352);
        ffs2.curveTo(152.82237, 3.5384002, 153.27518, 3.5433002, 153.73048, 3.5557);
        ffs2.curveTo(154.52249, 3.5771, 155.44897, 3.6200001, 156.31258, 3.7748);
        ffs2.curveTo(157.06328, 3.91, 157.69287, 4.1156, 158.29707, 4.4232);
        ffs2.curveTo(158.89357, 4.7263002, 159.44008, 5.1235, 159.91727, 5.6000004);
        ffs2.curveTo(160.39627, 6.0797005, 160.79398, 6.6271005, 161.10107, 7.2302003);
        ffs2.curveTo(161.40697, 7.8297005, 161.61127, 8.456301, 161.74567, 9.212501);
        ffs2.curveTo(161.90007, 10.066701, 161.94276, 10.995701, 161.96448, 11.792601);
        ffs2.curveTo(161.97667, 12.242401, 161.98267, 12.692201, 161.98488, 13.1527);
        ffs2.curveTo(161.98917, 13.7096, 161.98907, 14.2662, 161.98907, 14.824201);
        ffs2.lineTo(161.98907, 91.142);
        ffs2.curveTo(161.98907, 91.7, 161.98917, 92.2556, 161.98477, 92.8244);
        ffs2.curveTo(161.98267, 93.2741, 161.97667, 93.7239, 161.96437, 94.1745);
        ffs2.curveTo(161.94276, 94.9702, 161.90007, 95.8987, 161.74377, 96.763);
        ffs2.curveTo(161.61127, 97.508804, 161.40707, 98.1355, 161.09949, 98.738);
        ffs2.curveTo(160.79327, 99.3396, 160.39618, 99.8864, 159.91927, 100.3631);
        ffs2.curveTo(159.43938, 100.8431, 158.89467, 101.2391, 158.29108, 101.545);
        ffs2.curveTo(157.69138, 101.8511, 157.06287, 102.05651, 156.31956, 102.1903);
        ffs2.curveTo(155.43848, 102.3473, 154.47318, 102.3905, 153.74617, 102.4102);
        ffs2.curveTo(153.28877, 102.4205, 152.83357, 102.42669, 152.36728, 102.4289);
        ffs2.curveTo(151.81157, 102.433205, 151.25388, 102.433105, 150.69807, 102.433105);
        ffs2.lineTo(14.82318, 102.433105);
        ffs2.curveTo(14.815781, 102.433105, 14.80858, 102.433105, 14.80108, 102.433105);
        ffs2.curveTo(14.251679, 102.433105, 13.7011795, 102.433105, 13.14178, 102.4288);
        ffs2.curveTo(12.68568, 102.42669, 12.23058, 102.4206, 11.79058, 102.4106);
        ffs2.curveTo(11.04698, 102.390495, 10.0810795, 102.3474, 9.20718, 102.1913);
        ffs2.curveTo(8.45749, 102.056496, 7.82898, 101.8511, 7.22138, 101.541);
        ffs2.curveTo(6.6234903, 101.2378, 6.0791802, 100.8422, 5.59908, 100.3613);
        ffs2.curveTo(5.12268, 99.8857, 4.72678, 99.3406, 4.42068, 98.7381);
        ffs2.curveTo(4.11428, 98.1362, 3.90928, 97.5076, 3.77449, 96.7529);
        ffs2.curveTo(3.61868, 95.8903, 3.57588, 94.9655, 3.55449, 94.1752);
        ffs2.curveTo(3.5422802, 93.7227, 3.5371802, 93.2703, 3.53428, 92.8205);
        ffs2.lineTo(3.5320802, 91.4926);
        ffs2.lineTo(3.53218, 91.142);
        ffs2.lineTo(3.53218, 14.8242);
        ffs2.lineTo(3.5320802, 14.473599);
        ffs2.lineTo(3.5341802, 13.1484995);
        ffs2.curveTo(3.5371802, 12.695999, 3.5422802, 12.2436, 3.55449, 11.791499);
        ffs2.curveTo(3.57588, 11.000399, 3.61868, 10.075199, 3.7757802, 9.205399);
        ffs2.curveTo(3.9093802, 8.457499, 4.11428, 7.8288984, 4.4222803, 7.2239985);
        ffs2.curveTo(4.7259803, 6.6260986, 5.1225805, 6.0802984, 5.60149, 5.6014986);
        ffs2.curveTo(6.0784903, 5.1242986, 6.62458, 4.7275987, 7.22628, 4.4215984);
        ffs2.curveTo(7.82738, 4.1154985, 8.45708, 3.9099984, 9.20678, 3.7750983);
        ffs2.curveTo(10.0705805, 3.6198983, 10.997681, 3.5770984, 11.79168, 3.5555983);
        ffs2.curveTo(12.24428, 3.5432982, 12.69688, 3.5383983, 13.14608, 3.5352983);
        ffs2.lineTo(14.82318, 3.5319984);
        ffs2.lineTo(150.69807, 3.5319984);
        g.setColor(16777215);
        g.fillShape(ffs2);
        // The remaining five shapes are black: the color is switched back to 0 here, and ffs4
        // through ffs7 reuse it without setting it again.
        GeneralPath ffs3 = new GeneralPath();
        ffs3.moveTo(45.1862, 35.64053);
        ffs3.curveTo(46.60344, 33.86787, 47.56517, 31.487709, 47.31152, 29.05547);
        ffs3.curveTo(45.23688, 29.15863, 42.70518, 30.42418, 41.23945, 32.19823);
        ffs3.curveTo(39.923378, 33.71743, 38.75855, 36.19725, 39.062218, 38.52753);
        ffs3.curveTo(41.39111, 38.72954, 43.71785, 37.36345, 45.1862, 35.64053);
        g.setColor(0);
        g.fillShape(ffs3);
        GeneralPath ffs4 = new GeneralPath();
        ffs4.moveTo(47.28506, 38.98252);
        ffs4.curveTo(43.90295, 38.78106, 41.027332, 40.90203, 39.4122, 40.90203);
        ffs4.curveTo(37.79618, 40.90203, 35.32289, 39.08404, 32.64782, 39.13304);
        ffs4.curveTo(29.16605, 39.18418, 25.93537, 41.1528, 24.16852, 44.283833);
        ffs4.curveTo(20.53441, 50.547432, 23.20948, 59.838543, 26.74346, 64.939896);
        ffs4.curveTo(28.45964, 67.4637, 30.52793, 70.242584, 33.25322, 70.14277);
        ffs4.curveTo(35.82816, 70.041725, 36.83743, 68.47545, 39.96738, 68.47545);
        ffs4.curveTo(43.09503, 68.47545, 44.00417, 70.14277, 46.7299, 70.09226);
        ffs4.curveTo(49.55655, 70.041725, 51.32371, 67.5672, 53.03987, 65.04094);
        ffs4.curveTo(55.00865, 62.16394, 55.8146, 59.38596, 55.86529, 59.23346);
        ffs4.curveTo(55.81459, 59.18295, 50.41471, 57.11142, 50.364643, 50.89988);
        ffs4.curveTo(50.313663, 45.698868, 54.604153, 43.22498, 54.806084, 43.07156);
        ffs4.curveTo(52.3832, 39.4881, 48.5975, 39.08404, 47.28506, 38.98252);
        g.fillShape(ffs4);
        GeneralPath ffs5 = new GeneralPath();
        // ffs5 holds two subpaths, an outer contour and a second one lying inside it; whether the
        // inner one shows as an opening depends on the path's winding rule and the contours'
        // directions.
        ffs5.moveTo(76.73385, 31.94381);
        ffs5.curveTo(84.08481, 31.94381, 89.20355, 37.01089, 89.20355, 44.38818);
        ffs5.curveTo(89.20355, 51.79181, 83.979485, 56.88522, 76.54952, 56.88522);
        ffs5.lineTo(68.4106, 56.88522);
        ffs5.lineTo(68.4106, 69.8284);
        ffs5.lineTo(62.530228, 69.8284);
        ffs5.lineTo(62.530228, 31.943798);
        ffs5.lineTo(76.73385, 31.943798);
        ffs5.closePath();
        ffs5.moveTo(68.41059, 51.9493);
        ffs5.lineTo(75.15791, 51.9493);
        ffs5.curveTo(80.277664, 51.9493, 83.19151, 49.19294, 83.19151, 44.41451);
        ffs5.curveTo(83.19151, 39.63659, 80.277664, 36.90606, 75.18424, 36.90606);
        ffs5.lineTo(68.41059, 36.90606);
        ffs5.lineTo(68.41059, 51.9493);
        ffs5.closePath();
        g.fillShape(ffs5);
        GeneralPath ffs6 = new GeneralPath();
        // ffs6 likewise has an outer contour and an inner one starting at 108.57, 59.48.
        ffs6.moveTo(90.73997, 61.97864);
        ffs6.curveTo(90.73997, 57.14754, 94.44179, 54.18103, 101.0058, 53.81338);
        ffs6.lineTo(108.56641, 53.36724);
        ffs6.lineTo(108.56641, 51.240852);
        ffs6.curveTo(108.56641, 48.169003, 106.49218, 46.33126, 103.02736, 46.33126);
        ffs6.curveTo(99.74485, 46.33126, 97.696945, 47.90618, 97.19865, 50.37439);
        ffs6.lineTo(91.8429, 50.37439);
        ffs6.curveTo(92.15789, 45.3858, 96.410675, 41.71032, 103.237, 41.71032);
        ffs6.curveTo(109.931656, 41.71032, 114.21077, 45.25464, 114.21077, 50.7942);
        ffs6.lineTo(114.21077, 69.828415);
        ffs6.lineTo(108.77605, 69.828415);
        ffs6.lineTo(108.77605, 65.286476);
        ffs6.lineTo(108.64539, 65.286476);
        ffs6.curveTo(107.04414, 68.35833, 103.55199, 70.30089, 99.92916, 70.30089);
        ffs6.curveTo(94.52078, 70.30088, 90.73997, 66.94038, 90.73997, 61.97864);
        ffs6.closePath();
        ffs6.moveTo(108.56641, 59.4846);
        ffs6.lineTo(108.56641, 57.30555);
        ffs6.lineTo(101.7664, 57.72536);
        ffs6.curveTo(98.37957, 57.96185, 96.46334, 59.45827, 96.46334, 61.82115);
        ffs6.curveTo(96.46334, 64.23619, 98.45857, 65.811615, 101.50409, 65.811615);
        ffs6.curveTo(105.46823, 65.81161, 108.56641, 63.08108, 108.56641, 59.4846);
        ffs6.closePath();
        g.fillShape(ffs6);
        GeneralPath ffs7 = new GeneralPath();
        // ffs7 reaches down to y = 80.12, the lowest point of the black shapes, still well inside
        // the white area that ends near 102.43.
        ffs7.moveTo(119.34167, 79.9889);
        ffs7.lineTo(119.34167, 75.3943);
        ffs7.curveTo(119.76096, 75.49913, 120.70592, 75.49913, 121.178894, 75.49913);
        ffs7.curveTo(123.80409, 75.49913, 125.22202, 74.39668, 126.087975, 71.56133);
        ffs7.curveTo(126.087975, 71.50866, 126.58729, 69.88108, 126.58729, 69.85475);
        ffs7.lineTo(116.61113, 42.20913);
        ffs7.lineTo(122.75381, 42.20913);
        ffs7.lineTo(129.73813, 64.68284);
        ffs7.lineTo(129.84245, 64.68284);
        ffs7.lineTo(136.82678, 42.20913);
        ffs7.lineTo(142.81248, 42.20913);
        ffs7.lineTo(132.46765, 71.27217);
        ffs7.curveTo(130.10579, 77.96734, 127.37525, 80.12006, 121.65188, 80.12006);
        ffs7.curveTo(121.17891, 80.12006, 119.76098, 80.06739, 119.34167, 79.9889);
        ffs7.closePath();
        g.fillShape(ffs7);
        // Restores the alpha captured at the start.
        g.setAlpha(alpha);
    }
}
