/*
 * Wraps a long handle obtained from ETEc and forwards each call to a static ETEc method together
 * with that handle. Either constructor creates the handle, and dispose releases it. ETEVersion is
 * the only call that does not pass the handle.
 */
package fi.lorvonix.ete;

public class ETE
{
    private long mInstance = 0L;//FBT个体的指针

    public ETE()
    {
        mInstance = ETEc.createInstance();
    }

    public ETE(byte[] savedInstance)
    {
        mInstance = ETEc.createFromExistingInstance(savedInstance);
    }

    public int AnalyzerStruct(FBTinput fbTinput)
    {
        return ETEc.AnalyzerStruct(fbTinput, mInstance);
    }

    public String ETEVersion()
    {
        return ETEc.ETEVersion();
    }

    public int GetResult(ETEresults etEresults)
    {
        return ETEc.GetResult(etEresults, mInstance);
    }

    public int SetExercise(FBTexercise exercise)
    {
        return ETEc.SetExercise(exercise, mInstance);
    }

    public int SetParameters(FBTvars fbTvars, int mode)
    {
        return ETEc.SetParameters(fbTvars, mode, mInstance);
    }

    public void SetWalkingTest(boolean walkingTest)
    {
        ETEc.SetWalkingTest(walkingTest, mInstance);
    }

    /**
     * Resetting to 0 lets getInstanceId show that the handle was released; later calls pass 0 to
     * ETEc.
     */
    public void dispose()
    {
        ETEc.freeInstance(mInstance);
        mInstance = 0L;
    }

    public byte[] getInstance()
    {
        return ETEc.getInstance(mInstance);
    }

    public long getInstanceId()
    {
        return this.mInstance;
    }
}
