/*
 * Keeps a 60-slot history of per-timestamp sums and counts of averaged temperatures, with slot 0
 * always the newest timestamp, and answers mean queries over the newest slots. addReading either
 * adds into slot 0 when the timestamp repeats or shifts the history toward higher slots by the
 * timestamp gap. Alongside, it tracks a low and a high raw reading for each of the three latest
 * timestamps and sets useSmoothWindow once a drop is seen. save and load write and read all of
 * this state under keys made of deviceId plus a fixed suffix, so both must use the same deviceId.
 */
package com.brirotro.sdk.temperature;

import com.brirotro.vdireaderimpl.CommonFunction;

public class SmoothingWindow {

    /**
     * Slot k covers the timestamp k steps before latestTimeStamp; it holds a sum, so a mean needs
     * the matching count, and a zero count means no reading landed there.
     */
    public float[] minTemperatureSums = new float[60];
    public int[] minTemperatureCounts = new int[60];

    /**
     * addReading ignores any reading whose timestamp is below this value, so from the initial 15,
     * stamps 0 to 14 are dropped.
     */
    public int latestTimeStamp = 15;
    //index记录最后一次添加的温度在minTemperatureSums数组中的存储位置
    public int index = 0;

    /**
     * Slot 0 is the current timestamp and slots 1 and 2 the previous ones; 0 marks a slot with no
     * reading, which is why the code tests values against 0 rather than using a separate flag.
     */
    public float[] latestThreeMinLowRaw = new float[3];
    public float[] latestThreeMinHighRaw = new float[3];
    /**
     * Once set to true here it stays true until load replaces it; addReading and
     * isSmoothWindowActive only ever set it to true.
     */
    public boolean useSmoothWindow = false;

    //Save temperature series.
    public void save(String deviceId) {
        CommonFunction.saveStringPreferenceValue(deviceId + "mtemperatureMinValueList", floatsToString(minTemperatureSums));
        CommonFunction.saveStringPreferenceValue(deviceId + "mtemperatureMinCountList", intsToString(minTemperatureCounts));

        CommonFunction.saveIntPreferenceValue(deviceId + "mLatestTimeStamp",latestTimeStamp);
        CommonFunction.saveIntPreferenceValue(deviceId + "mIndex",index);

        CommonFunction.saveStringPreferenceValue(deviceId + "mLatestThreeMinLowRawTemperature", floatsToString(latestThreeMinLowRaw));
        CommonFunction.saveStringPreferenceValue(deviceId + "mLatestThreeMinHighRawTemperature", floatsToString(latestThreeMinHighRaw));

        CommonFunction.saveBooleanPreferenceValue(deviceId + "mUseSmoothWindow", useSmoothWindow);
    }



    public void load (String deviceId){

        // An absent key yields "" and so all-zero arrays of the fixed length, which acts as an
        // empty history.
        minTemperatureSums = parseFloats(CommonFunction.getStringPreferenceValue(deviceId + "mtemperatureMinValueList", ""),60);
        minTemperatureCounts = parseInts(CommonFunction.getStringPreferenceValue(deviceId + "mtemperatureMinCountList", ""),60);

        // An absent key keeps the value already in the field.
        latestTimeStamp = CommonFunction.getIntPreferenceValue(deviceId + "mLatestTimeStamp",latestTimeStamp);
        index = CommonFunction.getIntPreferenceValue(deviceId + "mIndex",index);

        latestThreeMinLowRaw = parseFloats(CommonFunction.getStringPreferenceValue(deviceId + "mLatestThreeMinLowRawTemperature",""),3);
        latestThreeMinHighRaw = parseFloats(CommonFunction.getStringPreferenceValue(deviceId + "mLatestThreeMinHighRawTemperature",""),3);

        useSmoothWindow = CommonFunction.getBooleanPreferenceValue(deviceId + "mUseSmoothWindow",useSmoothWindow);
    }

    /**
     * A timestamp equal to latestTimeStamp adds into slot 0, a larger one opens a new slot 0, and
     * a smaller one changes nothing.
     */
    public void addReading(float averageTemp,int timeStamp,float rawTemperature){
        int shift;  //临时变量

        if (timeStamp == latestTimeStamp){ //只累加，不更新序号
            minTemperatureSums[0] += averageTemp; //累加温度
            minTemperatureCounts[0] += 1; //累加个数

            //*** 如果最高温 - 当前温度 >= 0.125，则设置触发标志   ***//
            if (latestThreeMinLowRaw[0] == 0) { //没有初始化过相同分钟的时候
                // The first raw reading for this timestamp sets both low and high, so the later
                // comparisons have a starting value.
                latestThreeMinLowRaw[0] = rawTemperature;
                latestThreeMinHighRaw[0] = rawTemperature;
            }
            // The drop is tested before low and high are updated, so it compares against the high
            // kept from earlier readings of this timestamp.
            if ((latestThreeMinHighRaw[0] - rawTemperature) >= 0.125) {
                useSmoothWindow = true;
            }
            if (rawTemperature < latestThreeMinLowRaw[0]) { //如果当前值小于最低值记录
                latestThreeMinLowRaw[0] = rawTemperature;
            } else { //如果当前值不小于最低值记录
                // Any reading not below the low replaces the high, even a smaller one: with low
                // 36.3 and high 36.5, a reading of 36.4 makes the high 36.4.
                latestThreeMinHighRaw[0] = rawTemperature;  //赋值当前值为最高值记录
            }
        } else if(timeStamp > latestTimeStamp){

            // For example, latestTimeStamp 20 and timeStamp 22 give step 2; any gap is allowed,
            // not just 1.
            int step = timeStamp - latestTimeStamp; //和上次记录之间的差值，一般是1。但是也会有差几次个的情况。

            if (latestThreeMinLowRaw[0] == 0){
                latestThreeMinLowRaw[0] = rawTemperature;
                latestThreeMinHighRaw[0] = rawTemperature;
            }
            if ((latestThreeMinHighRaw[0] - rawTemperature) >= 0.125){
                useSmoothWindow = true;
            }
            // The three raw slots shift by the gap: slots that fall into skipped timestamps become
            // 0, and a gap of 3 or more leaves only the new reading.
            if (step == 1){
                latestThreeMinLowRaw[2] = latestThreeMinLowRaw[1];
                latestThreeMinLowRaw[1] = latestThreeMinLowRaw[0];
                latestThreeMinLowRaw[0] = rawTemperature;
                latestThreeMinHighRaw[2] = latestThreeMinHighRaw[1];
                latestThreeMinHighRaw[1] = latestThreeMinHighRaw[0];
                latestThreeMinHighRaw[0] = rawTemperature;
            }else if(step == 2){  //差2个
                // With step 2, the old slot 0 lands two places back in slot 2, and slot 1 is empty
                // because no reading came for the skipped timestamp.
                latestThreeMinLowRaw[2] = latestThreeMinLowRaw[0];
                latestThreeMinLowRaw[1] = 0;
                latestThreeMinLowRaw[0] = rawTemperature;
                latestThreeMinHighRaw[2] = latestThreeMinHighRaw[0];
                latestThreeMinHighRaw[1] = 0;
                latestThreeMinHighRaw[0] = rawTemperature;
            }else{  //差三个及以上
                latestThreeMinLowRaw[2] = 0;  //清零
                latestThreeMinLowRaw[1] = 0;
                latestThreeMinLowRaw[0] = rawTemperature;
                latestThreeMinHighRaw[2] = 0;
                latestThreeMinHighRaw[1] = 0;
                latestThreeMinHighRaw[0] = rawTemperature;
            }
            //进位

            if (index + step > 59) { //index + step 大于 59
                // For example, index 58 and step 2 give shift 57, so slots 0..57 move to 2..59 and
                // the old slots 58 and 59 are dropped; a step above 59 makes shift negative and
                // clears everything.
                shift = 59 - step; //59 - step 的数值下边的循环次数会用到
                if (shift < 0) {  //如果相差超出数组长度
                    for (int i = 0; i < 60; i++) {
                        minTemperatureSums[i] = 0;
                        minTemperatureCounts[i] = 0; //计数清零
                    }
                } else { //shift >= 0
                    // Copying runs from high slots to low so that no slot is overwritten before it
                    // has been moved.
                    for (; shift > -1; shift--) {
                        minTemperatureSums[shift + step] = minTemperatureSums[shift];
                        minTemperatureCounts[shift + step] = minTemperatureCounts[shift];
                    }
                    for (int i = 0; i < step; i++) { //数组进位，比如 当 step = 2 的时候，index = 0 的数据需要向后移动两位 ..
                        minTemperatureSums[i] = 0;
                        minTemperatureCounts[i] = 0;
                    }
                }

                // Slot 0 was just cleared, so this starts the new timestamp with one reading.
                minTemperatureSums[0] = minTemperatureSums[0] + averageTemp; //当前最新的数据存入 index = 0 的位置
                minTemperatureCounts[0]++;
                index = 59; //index 指向数组最后一位
                latestTimeStamp = timeStamp; //更新最新的有效记录时间
                return;
            }

            // Without wrapping, for example index 3 and step 2, slots 0..3 move to 2..5, slots 0
            // and 1 are cleared, and index becomes 5; index + step stays at or below 59, so every
            // write is in range.
            for (shift = index; shift > -1; shift--) { //shift = index, shift + step < 60 ;
                minTemperatureSums[shift + step] = minTemperatureSums[shift];
                minTemperatureCounts[shift + step] = minTemperatureCounts[shift];
            }
            for (int i = 0; i < step; i++) { //根据差的 step 数量，清空温度累加值和计数值。但实际上绝大多数时候step = 1
                minTemperatureSums[i] = 0;
                minTemperatureCounts[i] = 0;
            }
            minTemperatureSums[0] = minTemperatureSums[0] + averageTemp; //新值做为列表首项
            minTemperatureCounts[0]++;
            index += step; //更新 index 的值 = index + step
            latestTimeStamp = timeStamp;
        }
    }


    /**
     * Readings of 37.0 or above average the newest 30 slots; every other value uses all 60.
     */
    public float averageForTemperature(float temp){

        if(temp >= 37.0f){
            return averageOverLast(30);
        }else if(temp >= 36.0f){
            return averageOverLast(60);
        } else
            return averageOverLast(60);
    }

    /**
     * Returns the mean of all readings in the n newest slots, found as the total sum divided by
     * the total count. An n outside 1..60, or slots with no readings, give 0.
     */
    public final float averageOverLast(int n){
        if(n <= 0 || n>60)
            return 0.0f;
        float tempSum = 0.0f;
        int tempCount = 0;
        for(int i=0; i<n; i++){
            tempSum += minTemperatureSums[i];
            tempCount += minTemperatureCounts[i];
        }
        if(tempCount!=0)
            return  (tempSum/tempCount);
        else
            return 0;
    }

    public boolean isSmoothWindowActive(){

        // Otherwise the window is set when the previous timestamp's high exceeds the current low
        // by at least 0.0625 (for example 36.50 against 36.40), or when all three lows are filled
        // and both adjacent high-to-low drops exceed 0.0625.
        if(useSmoothWindow) return true;

        //*** if recent three minutes raw temperature increases by 0.0625f ***
        if(latestThreeMinLowRaw[0]!=0 && latestThreeMinHighRaw[1]!=0 && (latestThreeMinHighRaw[1] - latestThreeMinLowRaw[0]) >= 0.0625f)
        {useSmoothWindow = true; }//trigger window
        //smoothing window triggered
        if(latestThreeMinLowRaw[0]!=0 && latestThreeMinLowRaw[1]!=0 && latestThreeMinLowRaw[2]!=0
                && (latestThreeMinHighRaw[1] - latestThreeMinLowRaw[0]) > 0.0625f && (latestThreeMinHighRaw[2] - latestThreeMinLowRaw[1]) > 0.0625f){
            useSmoothWindow = true;
        }


        return useSmoothWindow;
    }


    /**
     * Joins the values with commas and no trailing comma; parseFloats and parseInts read this
     * format back.
     */
    public final String floatsToString(float[] data){
        StringBuilder sb = new StringBuilder("");
        int max = data.length;
        for(int i=0;i<max;i++){
            if(i != max-1)
                sb.append(String.valueOf(data[i])+",");
            else
                sb.append(data[i]);
        }
        return sb.toString();
    }

    public final String intsToString(int[] data){
        StringBuilder sb = new StringBuilder("");
        int max = data.length;
        for(int i=0;i<max;i++){
            if(i != max-1)
                sb.append(String.valueOf(data[i])+",");
            else
                sb.append(data[i]);
        }
        return sb.toString();
    }
    /**
     * Returns all zeros unless the string has at least count fields; extra fields are ignored, and
     * a field that is not a number throws NumberFormatException.
     */
    public final float[] parseFloats(String data, int count){
        float[] result = null;
        String[] str = data.split(",");
        result = new float[count];
        if(str.length>=count)
        for(int i=0; i<result.length; i++){
            result[i] = Float.valueOf(str[i]).floatValue();
        }
        return result;
    }


    public final int[] parseInts(String data, int count){
        int[] result = null;
        String[] str = data.split(",");
        result = new int[count];
        if(str.length>=count)
            for(int i=0; i<result.length; i++){
                result[i] = Integer.valueOf(str[i]).intValue();
            }
        return result;
    }

}
