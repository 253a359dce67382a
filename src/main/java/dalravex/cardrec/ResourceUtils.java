/*
 * Static helpers for resource lookup and rectangle geometry. getResourceId resolves a resource by
 * type and name inside the package of the context that ScanManager holds. That context exists only
 * after ScanManager.start, so the lookup must come later. For an unknown name, getIdentifier
 * returns 0.
 */
package dalravex.cardrec;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 资源与尺寸相关的辅助方法
 */
public class ResourceUtils {

    static {
        getUnitMap();
        Pattern.compile("^\\s*(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$");
        new HashMap<String, Integer>();
        Build.MODEL.equals("DROID2");
    }

    public ResourceUtils() { }

    /**
     * 按类型和名称查找资源id
     * @param resourceType 资源类型
     * @param resourceName 资源名称
     */
    public static int getResourceId(String resourceType, String resourceName){
    	Context context = ScanManager.getInstance().getContext();
    	String packName = context.getPackageName();
    	return context.getResources().getIdentifier
    			(resourceName, resourceType, packName);
    }

    /**@Description: 居中矩形
	 * @param origin 中心点
	 * @param width 宽度
	 * @param height 高度
	 * @return Rect 矩形
	 */
	public static Rect centeredRect(Point origin, int width, int height) {
		// Halving truncates odd sizes. For example, width 5 centred at x 10 gives left 8 and right
		// 12, which is 4 wide.
		return new Rect(origin.x - (width / 2), origin.y - (height / 2),
				origin.x + (width / 2), origin.y + (height / 2));
	}

    static Map<String, Integer> getUnitMap() {
        Map<String, Integer>  tmpMap = new HashMap<String, Integer>();

        tmpMap.put("px", TypedValue.COMPLEX_UNIT_PX);
        tmpMap.put("dip", TypedValue.COMPLEX_UNIT_DIP);
        tmpMap.put("dp", TypedValue.COMPLEX_UNIT_DIP);
        tmpMap.put("sp", TypedValue.COMPLEX_UNIT_SP);
        tmpMap.put("pt", TypedValue.COMPLEX_UNIT_PT);
        tmpMap.put("in", TypedValue.COMPLEX_UNIT_IN);
        tmpMap.put("mm", TypedValue.COMPLEX_UNIT_MM);

        // Maps unit suffixes to TypedValue units, with dp and dip sharing one entry. The returned
        // map is read-only.
        return Collections.unmodifiableMap(tmpMap);
    }
}
