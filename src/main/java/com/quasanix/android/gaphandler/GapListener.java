package com.quasanix.android.gaphandler;

import com.quasanix.android.gaphandler.models.Gap;

import java.util.List;

/**
 * Interface that provides gap state to user
 */
public interface GapListener
{
    /**
     * @param gaps - list of current gaps
     */
    void onGapsUpdated(List<Gap> gaps);
}
