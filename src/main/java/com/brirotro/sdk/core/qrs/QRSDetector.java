/*
 * Owns one native handle, created by hr_create in the constructor and passed as the first argument
 * to every native call. calculate and calculateNew return a QRSResult for a block of raw samples,
 * and denoise returns processed samples. clear swaps in whatever handle hr_clear returns, while
 * destroy frees the handle but leaves the old value in instance.
 */
package com.brirotro.sdk.core.qrs;

import com.brirotro.sdk.loader.NativeLoader;

public  class QRSDetector {
    public static final String TAG = "QRSDetector";

    static {
        NativeLoader.loadLibrary();
    }

    public long instance = -1;

    public QRSDetector() {
        init();
    }

    /**
     * 初始化
     */
    public  void init() {
        instance = hr_create();
    }

    /**
     * 计算.
     *
     * @param raw_data      采样数据
     * @param double_growth 是否2倍率增长
     * @param size          采样数据大小
     * @return 分析结果
     */
    public  QRSResult calculate(int[] raw_data, int double_growth, int size) {
        return hr_calculate(instance,raw_data,double_growth,size);
    }

    public QRSResult calculateNew(int[] raw_data, boolean double_growth)
    {
        return hr_calculate_new(instance,raw_data,double_growth);
    }


    public int[] denoise(int[] raw_data, int size)
    {
        return hr_denoise(instance,raw_data,size);
    }

    /**
     * destroy
     */
    public  void destroy() {
        hr_destroy(instance);
    }

    /**
     * 清理
     */
    public void clear() {
         // Keeps the returned handle, so calls made after clear use the value native code hands
         // back, not the previous one.
         instance = hr_clear(instance);
    }

    public native long hr_create();

    public native QRSResult hr_calculate(long quality_index, int[] raw_data, int double_growth, int size);

    public native QRSResult hr_calculate_new(long quality_index, int[] raw_data, boolean double_growth);

    public native int[] hr_denoise(long quality_index, int[] raw_data, int size);

    public native void hr_destroy(long quality_index);

    public native long hr_clear(long quality_index);

}
