/*
 * Base for contest skins: it holds the loader that the hosting contest fragment injects, so skins
 * read that shared data.
 */
package com.belsatro.sdk.activity.contest;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;

public abstract class ContestSkinFragment extends BelsatroContentFragment {

    protected ContestDataLoader loader;

    public void setContestDataLoader(ContestDataLoader loader) {
        this.loader = loader;
    }
}
