/*
 * Draws text watermarks onto an image and saves the result as a size-limited JPEG. One call to
 * waterMarkBitmap does all the work. It leaves the output file, its size, path and Base64 encoding
 * in fields that the getters then read, so the getters have nothing useful before that call.
 * Layout settings come from an optional JSON options object and stay on the instance between
 * calls. Each text line is drawn by copying the current bitmap and painting onto the copy, so the
 * working bitmap is a new object after every line. path is static and therefore shared by every
 * instance.
 */
package com.android.unipluginpicturewater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WaterMaker {
    private Context mContext;
    private final String TAG = "WaterMaker";
    /**
     * Horizontal margin in pixels on both sides; every wrap width is the image width minus 2 * x.
     */
    private int x = 20;
    /**
     * Gap in pixels between an icon and its text.
     */
    private final int iconSpec = 10;
    /**
     * Text repeated by the tiled pattern: the construction time as formatted by getStringTime,
     * unless a non-empty wartMarkText replaces it.
     */
    private String rotateStr;
    private int text_color;
    private int text_font;
    private String iconType;
    /**
     * Top of the next top-aligned line. Each drawn line advances it in place, and only
     * configSeting resets it.
     */
    private int topY;
    private int bottomy;
    private File file;
    private String base64String;
    /**
     * Static, so the last result from any instance overwrites it, and getPath returns that shared
     * value.
     */
    static String path;
    private int fileSize;

    /**
     * Defaults are white text at 14 sp with point decoration. topY and bottomy stay 0 until
     * configSeting runs.
     */
    public WaterMaker(Context mContext) {
        this.mContext = mContext;
        text_color = Color.parseColor("#ffffff");
        text_font = 14;
        rotateStr = getStringTime(System.currentTimeMillis());
        iconType = "point";
    }

    /**
     * Only keys that are present and non-null replace the current values, so settings carry over
     * from earlier calls. Color.parseColor throws IllegalArgumentException on an unrecognised
     * color string.
     */
    private void configSeting(JSONObject options) {
        if (options.containsKey("textColor") && options.getString("textColor") != null) {
            text_color = Color.parseColor(options.getString("textColor"));
        }

        if (options.containsKey("fontSize") && options.getString("fontSize") != null) {
            text_font = options.getInteger("fontSize");
        }

        if (options.containsKey("decorate") && options.getString("decorate") != null) {
            iconType = options.getString("decorate");
        }

        // A missing, zero or negative offset falls back to 50 px from the top or 20 px from the
        // bottom.
        if(options.containsKey("topY") && options.getIntValue("topY")>0){
            topY = options.getIntValue("topY");
        }else{
            topY = 50;
        }

        if(options.containsKey("bottomY")&&options.getIntValue("bottomY")>0){
            bottomy = options.getIntValue("bottomY");
        }else{
            bottomy = 20;
        }
    }

    /**
     * Formats using the device's default locale and time zone.
     */
    private String getStringTime(Long tempVal) {
        Date newDate=new Date(tempVal);
        //格式化日期
        SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(newDate);
    }

    /**
     * alignBottom picks the layout. 0 stacks lines downward from topY at the left, 1 does the same
     * at the right, 2 stacks lines upward from bottomy at the left, and 3 does the same at the
     * right. Any other value draws no lines. quality is a size budget in megabytes.
     */
    public void waterMarkBitmap(JSONObject options,String picture,boolean isBase64,List<JSONObject> waters, boolean isTile, int alignBottom, String wartMarkText, float quality){
        if(options != null){
            configSeting(options);
        }


        // A non-empty wartMarkText replaces the tiled text for this call and for later calls.
        if (wartMarkText != null && !TextUtils.isEmpty(wartMarkText)) {
            rotateStr = wartMarkText;
        }

        Bitmap sourceBitmap = null;
        // If the decode returns null, the call ends early and the result fields keep whatever an
        // earlier call left.
        if(isBase64){
            sourceBitmap = base64ToBitMap(picture);
            Log.d(TAG, "waterMarkBitmap: "+sourceBitmap);
        }else{
            sourceBitmap = BitmapUtil.pathToBitmap(picture);
        }

        if(sourceBitmap == null) return;

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        // ARGB_8888 working copy, so the source bitmap is never drawn on.
        Bitmap waterMarkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        //开启一个画布
        Canvas canvas = new Canvas(waterMarkBitmap);
        //先将原图片画在画布上
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        //保存当前画布
        canvas.save();
        //还原画布
        canvas.restore();

        //是否平铺
        if (isTile) {
            // The tile pattern is drawn straight onto the working bitmap and the same object is
            // returned, so the existing canvas stays valid. On OutOfMemoryError that bitmap is
            // recycled and null comes back.
            waterMarkBitmap = getMarkTextBitmap(mContext, width, height, true, waterMarkBitmap);
            canvas.save();
        }

        // Top edge for bottom alignment: starts bottomy px above the bottom and moves up by each
        // drawn line's height.
        int y = height-bottomy;
        //修改字体颜色
        TextPaint paint = new TextPaint();
        Typeface typeface = Typeface.create("宋体", Typeface.NORMAL);
        paint.setColor(text_color);
        paint.setTypeface(typeface);
        // The font size is given in sp and converted to pixels for the current display.
        paint.setTextSize(sp2px(text_font));
        for (int i = 0; i < waters.size(); i++) {

            JSONObject water = waters.get(i);
            Bitmap icon = null;
            // Point mode adds a bullet by writing back into the caller's JSON object, so passing
            // the same list twice adds a second bullet. Icon mode loads each entry's icon path and
            // falls back to plain text when loading yields null.
            if(iconType.equals("point")){
                water.put("text","• "+water.getString("text"));
            }else if(iconType.equals("icon")){
                icon = BitmapUtil.pathToBitmap(water.getString("icon"));
                if(icon != null) icon.getWidth();
            }

            // Glyph-bound width of the unwrapped text, used to test whether it fits on one line
            // for right alignment. layout gives the wrapped height at the full inner width.
            float sourceTextWidth = getFontWidth(water.getString("text"), paint);
            StaticLayout layout = new StaticLayout(water.getString("text"), paint, width - x * 2, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

            if(alignBottom == 0){
                if(icon != null){
                    // The icon goes onto the current canvas before textWrap copies the bitmap.
                    // Drawn afterwards, it would land on the bitmap that is about to be replaced.
                    canvas.drawBitmap(icon,x,topY,null);
                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),x+icon.getWidth()+iconSpec,topY,icon.getWidth()+iconSpec);
                }else{
                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),x,topY,0);
                }
                topY += layout.getHeight();
            }else if(alignBottom == 1){
                // layout.getWidth() is the wrap width, width - 2x, so left equals x. The code
                // below moves the text right only when it fits on one line.
                int left =  width -x- layout.getWidth();
                if(icon != null){
                    layout = new StaticLayout(water.getString("text"), paint, width - x * 2-iconSpec-icon.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                    int iconLeft = x;

                    // Right alignment applies only when the text fits beside the icon on one line.
                    // Otherwise the icon sits at the margin and the text wraps beside it.
                    if(sourceTextWidth < width - x * 2-icon.getWidth()-iconSpec){
                        iconLeft = (int) (width -x-sourceTextWidth -icon.getWidth()-iconSpec);
                    }
                    canvas.drawBitmap(icon,iconLeft,topY,null);
                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),iconLeft+icon.getWidth()+iconSpec,topY,icon.getWidth()+iconSpec);
                }else{
                    int textLeft = left;
                    if(sourceTextWidth < width-x*2){
                        // With width 1080, a margin of 20 and 300 px of text, the text starts at
                        // 760 and ends 20 px from the right edge.
                        textLeft = (int) (width -x-sourceTextWidth);
                    }
                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),textLeft,topY,0);
                }
                topY += layout.getHeight();

            }else if(alignBottom == 2){
                if(icon != null){
                    // The icon sits 3 px below the top of its text.
                    canvas.drawBitmap(icon,x,y-layout.getHeight()+3,null);
                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),x+icon.getWidth()+iconSpec,y-layout.getHeight(),icon.getWidth()+iconSpec);
                }else{
                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),x,y-layout.getHeight(),0);
                }
                // With height 1920, bottomy 20 and 50 px lines, the first line's top is at 1850
                // and the next at 1800, so later entries stack above earlier ones.
                y -= layout.getHeight();

            }else if(alignBottom == 3){
                int left =  width -x - layout.getWidth();
                if(icon != null){
                    layout = new StaticLayout(water.getString("text"), paint, width - x * 2-iconSpec-icon.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                    int iconLeft = x;

                    if(sourceTextWidth < width - x * 2-icon.getWidth()-iconSpec){
                        iconLeft = (int) (width -x-sourceTextWidth -icon.getWidth()-iconSpec);
                    }
                    canvas.drawBitmap(icon,iconLeft,y-layout.getHeight()+3,null);
                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),iconLeft+icon.getWidth()+iconSpec,y-layout.getHeight(),icon.getWidth()+iconSpec);
                }else{
                    int textLeft = left;
                    if(sourceTextWidth < width-x*2){
                        textLeft = (int) (width -x-sourceTextWidth);
                    }

                    waterMarkBitmap = textWrap(waterMarkBitmap,paint,water.getString("text"),textLeft,y-layout.getHeight(),0);
                }

                y -= layout.getHeight();
            }
            // save all clip
            canvas = new Canvas(waterMarkBitmap);
            canvas.save();
        }

        canvas.restore();

        // quality is in megabytes: 0.5 gives a budget of 512 KB.
        float maxKb = quality*1024;
        File file = CompressUtils.compressImage(mContext,waterMarkBitmap,maxKb);

        this.file = file;
        // The cast applies before the division, giving whole kilobytes. A failed compression
        // leaves size 0, a null path and an empty Base64 string.
        this.fileSize = file == null ? 0 : (int) file.length() / 1024;
        this.path = file == null ? null : file.getPath();
        this.base64String = file2Base64(path);

        // Recycling happens only after the encoded bytes are on disk.
        if(sourceBitmap != null) sourceBitmap.recycle();
        if(waterMarkBitmap != null) waterMarkBitmap.recycle();
        System.gc();

    }

    /**
     * Keeps the segment after the first comma, which drops a data-URI header such as
     * "data:image/png;base64,". Undecodable input ends in null, either from the caught exception
     * or from BitmapFactory.
     */
    private Bitmap base64ToBitMap(String base64String) {
        String base64 = base64String;
        // 判断B64格式
        if(base64String.contains(",")){
            base64 = base64String.split(",")[1];
        }
        try {
            byte[] bitmapArray = Base64.decode(base64, Base64.DEFAULT);
            return  BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Returns an empty string for a null or empty path, and null if the file cannot be opened or
     * read. The buffer is sized from available() and filled by a single read. Base64.DEFAULT
     * inserts line breaks into the output.
     */
    private String file2Base64(String path){
        if(TextUtils.isEmpty(path)) return  "";
        String base64 = null;
        InputStream in = null;
        try{
            in = new FileInputStream(path);
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            base64 = Base64.encodeToString(bytes,Base64.DEFAULT);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if(in != null) try { in.close(); } catch (IOException e){ e.printStackTrace(); }
        }
        return base64;
    }

    public File getFile() {
        return file;
    }

    public String getPath(){
        return path;
    }
    public String getBase64String() {
        return base64String;
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, this.mContext.getResources().getDisplayMetrics());
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    private int sp2px(int spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, this.mContext.getResources().getDisplayMetrics());
    }

    /**
     * Measures glyph bounds rather than advance width, so leading and trailing spaces add nothing.
     */
    private float getFontWidth(String name,TextPaint paint){
        Rect rect = new Rect();
        paint.getTextBounds(name, 0, name.length(), rect);
        return rect.width();

    }

    // 在原图上平铺绘制旋转的文字水印
    private Bitmap getMarkTextBitmap(Context context, int w, int h, boolean isTile, Bitmap sourceBitmap) {
        // The only call here passes isTile true, so the text size follows text_font; the other
        // branch uses 54 sp. Spacing is 75 dp in both branches.
        String text = rotateStr;
        float textSize;
        float space;
        if (isTile) {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, text_font, context.getResources().getDisplayMetrics());
            space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics());
        } else {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 54, context.getResources().getDisplayMetrics());
            space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics());
        }
        // max is the longer side times √2: a 1000x800 image gives 1414, enough for the rotated
        // grid to reach every corner.
        int max = 0;
        if (w > h) {
            max = (int) Math.sqrt(w * w * 2);
        } else {
            max = (int) Math.sqrt(h * h * 2);
        }

        // 获取宽度
        int textWidth;
        int textHeight;
        Paint p_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect();
        p_text.setTextSize(textSize);
        p_text.getTextBounds(text, 0, text.length(), rect);
        // Tile steps come from the text's glyph bounds at the chosen size.
        textWidth = rect.width();
        textHeight = rect.height();

        try {
            Canvas canvas = new Canvas(sourceBitmap);
            canvas.drawColor(Color.TRANSPARENT);

            // 水印文件颜色
            p_text.setColor(text_color);
            // 水印的透明度
            p_text.setAlpha(76);
            p_text.setDither(true);
            p_text.setFilterBitmap(true);

            // 平移画布原点，使旋转后的水印能覆盖整张图片
            if (w > h) {
                // For w 1000, h 800, max 1414 and space 150 px, the origin shifts by (564, -564)
                // before the 45° clockwise rotation.
                canvas.translate(max + space - w, w - space - max);
            } else {
                canvas.translate(max + space - h, h - space - max);
            }

            // 绘制区域的边长取图片较长边的根号2倍，
            // 这样旋转45度之后才能保证填充整张图片
            canvas.rotate(45f);

            // Columns step by text width plus spacing and rows by text height plus spacing. Every
            // odd row is shifted half a text width to stagger the pattern.
            for (int positionX = 0; positionX <= max; positionX = (int) (positionX + textWidth + space)) {
                int k = 0;
                for (int positionY = 0; positionY <= max; positionY = (int) (positionY + space + textHeight)) {
                    if (k % 2 == 0) {
                        canvas.drawText(text, positionX, positionY, p_text);
                    } else {
                        canvas.drawText(text, positionX + textWidth / 2, positionY, p_text);
                    }
                    k++;
                }
            }
            // save all clip
            canvas.save();
        } catch (OutOfMemoryError error) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
        }
        return sourceBitmap;
    }

    // 在source的副本上从(left, top)处绘制自动换行的文本
    private Bitmap textWrap(Bitmap source, TextPaint paint,String str,int left,int top,int spec){

        // The copy keeps the source size; the source itself is neither changed nor recycled.
        int width = source.getWidth();
        Bitmap waterMarkBitmap = Bitmap.createBitmap(width,source.getHeight(), Bitmap.Config.ARGB_8888);

        //开启一个画布
        Canvas canvas = new Canvas(waterMarkBitmap);
        //先将原图片画在画布上
        canvas.drawBitmap(source, 0, 0, null);

        StaticLayout layout;
        // In icon mode the wrap width also loses spec, the icon width plus gap, so text beside an
        // icon still ends at the right margin.
        if(iconType.equals("icon")){
            layout = new StaticLayout(str, paint, width - x * 2-spec, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        }else {
            //文本换行
            layout = new StaticLayout(str, paint, width - x * 2, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        }
        // StaticLayout draws at the canvas origin, so translating first puts its top-left corner
        // at (left, top).
        canvas.translate(left,top);
        layout.draw(canvas);
        canvas.save();
        return waterMarkBitmap;
    }
}
