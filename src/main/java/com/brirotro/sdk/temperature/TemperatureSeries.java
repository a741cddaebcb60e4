/*
 * Collects timestamped temperature samples in two parallel lists and estimates a temperature from
 * them. estimateTemperature replays the series one prefix at a time. For each prefix it fits a
 * line to exp(temperature) against time, extrapolates to a target time and takes the log. It can
 * then correct that value by the recent trend of those predictions and adjusts it within set time
 * windows. updateSlope separately measures how fast the series rises near 34.0. The lists stay
 * null until addSample, load or loadDefaultSeries creates them; clear sets them back to null. save
 * writes at most the first 60 samples.
 */
package com.brirotro.sdk.temperature;

import com.brirotro.vdireaderimpl.CommonFunction;

import java.util.ArrayList;
import java.util.Arrays;

public class TemperatureSeries {
    public boolean useTrendCorrection = true;
    /**
     * Index i of times pairs with index i of temperatures; both are null or both are set.
     */
    public ArrayList<Integer> times = null;
    public ArrayList<Double> temperatures = null;
    /**
     * Only updateSlope changes this, and clear puts it back to 0.02; estimateTemperature does not
     * read it.
     */
    public double slope = 0.02;

    //Save temperature series.
    public void save(String deviceId) {
        CommonFunction.saveStringPreferenceValue(
                deviceId + "dataList",
                temperaturesToString(temperatures));
        CommonFunction.saveStringPreferenceValue(
                deviceId + "dataTimeList",
                timesToString(times));
    }

    /**
     * Creates both lists on first use, so they stay the same length.
     */
    public void addSample(float temp,int timeStamp) {
        if(times == null) {
            times = new ArrayList<Integer>();
            temperatures = new ArrayList<Double>();
        }
        times.add(timeStamp);
        temperatures.add((double) temp);
    }


    /**
     * Leaves both lists null, after which estimateTemperature returns -1.0 until a sample is
     * added.
     */
    public void clear() {
        if(times != null) {
            times.clear();
            times = null;
        }
        if(temperatures != null) {
            temperatures.clear();
            temperatures = null;
        }
        slope = 0.02;
    }

    //Load temperatures stored in these preferences.
    public void load (String deviceId) {
        // A device with nothing saved gets "" from both keys, so both lists become null.
        temperatures = parseTemperatures(CommonFunction.getStringPreferenceValue(
                deviceId + "dataList", ""));
        times = parseTimes(CommonFunction.getStringPreferenceValue(
                deviceId + "dataTimeList", ""));
    }


//第一步

    public double estimateTemperature() {
        // -1.0 is returned for a series that was never started or was cleared.
        if (times == null){
            return -1.0;
        }

        int nMins = times.size();

        // With three or fewer samples there is too little to fit a line, so the latest sample is
        // returned as it is.
        if(nMins<=3)// 如果记录的数据量 <= 3
        {
            return temperatures.get(nMins-1); // 返回上一个温度作为当前温度
        }

        int[] tmpTimes = new int[nMins]; // new 新建一个数组
        double[] tmpTemp = new double[nMins]; // new 新建一个数组

        for (int i = 0; i < nMins; i++) {
            tmpTimes[i] = times.get(i); // 记录时间到数组
            tmpTemp[i] = temperatures.get(i); // 记录温度到数组
        }
        // 指数温度
        double[] expTemp = new double[nMins]; // new 新建一个数组
        for (int i = 0; i < nMins; i++) {
            expTemp[i] = Math.exp(tmpTemp[i]); // 记录指数温度到数组
        }

        // 初始值
        double estimatedTemp;
        double internalTemp;
        double[] momentum = new double[nMins]; // 动能
        double[] filteredTemp = new double[nMins]; // 过滤温度
        double[] predictedTemp = new double[nMins]; // 预测温度
        // Target time for the extrapolation; it is declared outside the loop, so a change made for
        // one prefix applies to all later prefixes in the same call.
        int expTime = 1200; // 指数时间
        double alpha = 0.0;
        // The first three slots seed the look-back at i = 4, which reads predictedTemp[2] and
        // filteredTemp[2].
        for (int i = 0; i < 3; i++) {
            filteredTemp[i] = tmpTemp[i]; // 记录过滤
            predictedTemp[i] = tmpTemp[i]; // 记录预测
        } // end for
        estimatedTemp = 0.0; // 预测温度

        // i is the length of the prefix being replayed, from 4 up to all samples; estimatedTemp
        // restarts at that prefix's latest sample, so earlier passes affect the result only
        // through the momentum, predictedTemp, filteredTemp and expTime values they leave behind.
        for (int i = 4; i < nMins + 1; i++) {

            // 仅取记录
            int[] tmpTimes1 = Arrays.copyOfRange(tmpTimes,0,i);
            double[] tmpTemp1 = Arrays.copyOfRange(tmpTemp,0,i);
            double[] expTemp1 = Arrays.copyOfRange(expTemp,0,i);

            // 获取最后一个时间戳
            int lastTimeStamp = tmpTimes1[tmpTimes1.length - 1];
            // 获得最后预估的温度
            estimatedTemp = tmpTemp1[tmpTemp1.length - 1];

//第二步
            // linear fitting of exp(temp) over time, evaluated at expTime
            //线性回归
            double[] fitResult = linearFit(tmpTimes1, expTemp1);// fitting y=A*x+B
            //Omit negative slope

            if (fitResult[0] < 0){
                // Clamping to 0 makes the extrapolation ln(B), so the fit never forecasts a value
                // below its intercept.
                fitResult[0] = 0;
            }

            // Before 180 s the target is fixed at 1200, so expTime changes only take effect once
            // the latest timestamp reaches 180.
            if (lastTimeStamp < 180){//0-3min
                //下一个温度
                internalTemp = Math.log(1200 * fitResult[0]+ fitResult[1]);  //1200
            }
            else{
                internalTemp = Math.log(expTime * fitResult[0]+ fitResult[1]); //正常
            }

            //列表记录估算温度
            predictedTemp[i-1] = internalTemp;

            //趋势修正
            if(useTrendCorrection){
                //历史趋势修正
                if(tmpTimes[i - 1] != tmpTimes[i - 2]){
                    // Rate of change of the prediction per second; two equal timestamps give 0,
                    // which avoids a division by zero.
                    momentum[i-4] = (predictedTemp[i-1]-predictedTemp[i-2])/(tmpTimes[i-1]-tmpTimes[i-2]);
                }else {
                    momentum[i-4] = 0;
                }

                //moving average  momentum
                alpha = movingAverage(momentum, i - 4);
                //**** fast heating up at 0~3min
                if(lastTimeStamp < 180){ //0-3min
                    // Both signs lower the value: before 180 s, an alpha of 0.002 subtracts 0.3
                    // and an alpha of -0.002 subtracts 0.1. Between 180 s and 900 s, only an alpha
                    // smaller than 0.003 in size applies, at 50 times. Afterwards the result is
                    // blended as 10% new and 90% of the previous filtered value.
                    if(Math.abs(alpha)>0.001){
                        if(alpha<0){
                            internalTemp += alpha*50;
                        }else{
                            internalTemp -= alpha*150;
                        }
                    }
                }
                //**** slow heating up at 3~15min
                if(lastTimeStamp >= 180 && lastTimeStamp < 900){//3-15min
                    if(Math.abs(alpha)<0.003){
                        if(alpha<0){
                            internalTemp += alpha*50;
                        }else{
                            internalTemp -= alpha*50;
                        }
                    }
                }
                //smooth internal temperature
                internalTemp = 0.1*internalTemp + 0.9*filteredTemp[i-2];
            }//end of trend corrrection
            //*** Step 3: Main model correction. ***

            // *** if internalTemp for 2~3min exceeds 36.4, decrease by 0.2
            if(internalTemp > 36.4){
                // This applies only when the latest timestamp is strictly between 120 s and 180 s.
                if(lastTimeStamp>120 && lastTimeStamp < 60 * 3){//2-3min
                    internalTemp -=0.2;
                }
            }
            // first heating up at very low temp
            if(estimatedTemp < 34.3){
                // An estimate below 34.3 sets expTime to 2400, and one below 34.7 sets it to 1800,
                // when the latest timestamp is between 150 s and 240 s; this fit has already used
                // the old target.
                if(lastTimeStamp > 2.5*60.0 && lastTimeStamp < 60.0 * 4){//2.5-4min
                    expTime = 2400;
                }
                //*** slow heating up at low temp
            }else if(estimatedTemp < 34.7){
                if(lastTimeStamp > 2.5*60.0 && lastTimeStamp < 60.0 * 4){//2.5-4min
                    expTime = 1800;
                }
            }
            if(lastTimeStamp > 20.0*60 && lastTimeStamp < 35.0*60){
                // With a coefficient of 0 the blend yields estimatedTemp exactly, so between 1200
                // s and 2100 s the model value is replaced by the latest sample.
                double coefficient =0;
                internalTemp = coefficient*internalTemp+(1-coefficient)*estimatedTemp;
            }

            if(lastTimeStamp > 2*60 && lastTimeStamp <3*60){
                internalTemp +=0.1;
            }
            if(lastTimeStamp > 2*60 && lastTimeStamp < 4*60 && estimatedTemp >36.0){
                internalTemp +=0.15;
            }
            // After 2100 s the model value is replaced by the latest sample.
            if(lastTimeStamp > 35*60){
                internalTemp = estimatedTemp;
            }

            // The net effect is estimatedTemp = max(internalTemp, latest sample), so the estimate
            // never falls below the latest sample.
            if(internalTemp < estimatedTemp){
                estimatedTemp = estimatedTemp;
            }else{
                estimatedTemp = internalTemp;
            }

            // Stored for the 90% smoothing term in the next pass.
            filteredTemp[i-1] = estimatedTemp;
        }

        // Only the last pass, the one over all samples, decides the returned value.
        return estimatedTemp;
    }

    /**
     * Mean of momentum[n] and up to two entries before it; n = 0 uses one value and n = 1 uses
     * two, so no index goes below 0.
     */
    public double movingAverage(double[] momentum, int n){
        double result = 0.0;
        if(n == 0){
            result = momentum[n];
        }else if(n== 1){
            result = (momentum[n-1]+momentum[n])/2;
        }else {
            result = (momentum[n-2]+momentum[n-1]+momentum[n])/3;
        }
        return result;
    }




    // least squares fit y=A*x+B, returns {A, B}
    public double[] linearFit(int x[], double y[]){
        // Closed-form least squares: for x = {0,1,2} and y = {1,3,5}, s1 = 3, s2 = 9, s3 = 13 and
        // s4 = 5 give tt1 = 12 and tt2 = 6, so A = 2 and B = 1. If all x are equal, tt2 is 0 and
        // the double division gives non-finite results.
        double a,b;
        int i, n=x.length;
        double r[]=new double[2];
        double s1=0, s2=0, s3=0, s4=0;
        double tt1, tt2;

        for (i=0;i<n;i++)   s1 += x[i];
        for (i=0;i<n;i++)   s2 += y[i];
        for (i=0;i<n;i++)   s3 += x[i]*y[i];
        for (i=0;i<n;i++)   s4 += x[i]*x[i];
        tt1 = (double)n*s3-s1*s2;
        tt2 = (double)n*s4-s1*s1;
        a = tt1/tt2;
        b = (s4*s2-s1*s3)/tt2;
        r[0] = a;
        r[1] = b;

        return r;
    }

    /**
     * "" returns null rather than an empty list, matching how the to-string methods encode an
     * empty or null list; a field that is not a number throws NumberFormatException.
     */
    public final ArrayList<Integer> parseTimes(String data) {
        ArrayList<Integer> times = null;
        if ("".equals(data)) {
            return null;
        }
        String[] str = data.split(",");
        times = new ArrayList<Integer>();
        for (int i = 0; i < str.length; i++) {
            times.add(Integer.valueOf(str[i]));
        }
        return times;
    }

    public final ArrayList<Double> parseTemperatures(String data) {
        ArrayList<Double> temperatures = null;
        if ("".equals(data)) {
            return null;
        }
        String[] str = data.split(",");
        temperatures = new ArrayList<Double>();
        for (int i = 0; i < str.length; i++) {
            temperatures.add(Double.valueOf(str[i]));
        }
        return temperatures;
    }

    /**
     * Appends 24 fixed samples, adding to any existing samples instead of replacing them.
     */
    public final void loadDefaultSeries(){
        if (times==null){
            times = new ArrayList<Integer>();
            temperatures = new ArrayList<Double>();
        }
        times.add(0);temperatures.add(33.3125);
        times.add(8);temperatures.add(33.6875);
        times.add(16);temperatures.add(34.0);
        times.add(24);temperatures.add(34.1875);
        times.add(32);temperatures.add(34.3125);
        times.add(40);temperatures.add(34.4375);
        times.add(48);temperatures.add(34.5625);
        times.add(56);temperatures.add(34.625);
        times.add(64);temperatures.add(34.6875);
        times.add(72);temperatures.add(34.75);
        times.add(80);temperatures.add(34.8125);
        times.add(96);temperatures.add(34.9375);
        times.add(104);temperatures.add(35.0);
        times.add(112);temperatures.add(35.0625);
        times.add(120);temperatures.add(35.0625);
        times.add(128);temperatures.add(35.125);
        times.add(144);temperatures.add(35.1875);
        times.add(152);temperatures.add(35.25);
        times.add(160);temperatures.add(35.25);
        times.add(168);temperatures.add(35.3125);
        times.add(176);temperatures.add(35.3125);
        times.add(184);temperatures.add(35.375);
        times.add(192);temperatures.add(35.4375);
        times.add(208);temperatures.add(35.4375);
    }

    // Slope of the series around the sample closest to 34.0 once it is reached
    public final void updateSlope() {
        // Needs non-null lists. For the first sample at or above 34.0 with index above 0, it picks
        // whichever of it and its predecessor is closer to 34.0, with a tie going to the later
        // one. Default series: 34.0 at 16 s is the nearest, and the 8 s gap is at most 9, so the
        // slope spans two samples: (34.0 - 33.3125) / (16 - 0) = 0.04296875. A nearest sample at
        // or after 600 s leaves the slope unchanged and the search continues.
        for (int i = 0; i < temperatures.size(); i++) {
            if (temperatures.get(i) >= 34.0 && i > 0) {
                int nearest = i - 1;
                if (Math.abs(temperatures.get(i) - 34.0) <= Math.abs(temperatures.get(nearest) - 34.0)) {
                    nearest = i;
                }
                if (nearest > 0 && times.get(nearest) < 600) {
                    if (times.get(nearest) - times.get(nearest - 1) <= 9) {
                        if (nearest > 1) {
                            slope = (temperatures.get(nearest) - temperatures.get(nearest - 2))
                                    / (times.get(nearest) - times.get(nearest - 2));
                            return;
                        }
                    } else if (nearest > 0) {
                        slope = (temperatures.get(nearest) - temperatures.get(nearest - 1))
                                / (times.get(nearest) - times.get(nearest - 1));
                        return;
                    }
                }
            }
        }
    }



    /**
     * Writes at most the first 60 entries; a null or empty list gives "", which parseTemperatures
     * reads back as null.
     */
    public final String temperaturesToString(ArrayList<Double> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("");
        int max = 60;
        if (list.size() <= max)
            max = list.size();
        for (int i = 0; i < max; i++) {
            if (i != max - 1)
                sb.append(String.valueOf(list.get(i)) + ",");
            else
                sb.append(list.get(i));
        }
        return sb.toString();
    }

    public final String timesToString(ArrayList<Integer> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("");
        int max = 60;
        if (list.size() <= max)
            max = list.size();
        for (int i = 0; i < max; i++) {
            if (i != max - 1)
                sb.append(String.valueOf(list.get(i)) + ",");
            else
                sb.append(list.get(i));
        }
        return sb.toString();
    }

}
