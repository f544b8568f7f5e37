/*
 * Request that deletes one contest participant, identified by the key given to the constructor. It
 * re-renders the owning fragment's content only when the request reports a successful delete.
 */
package com.belsatro.sdk.activity.contest;

import com.belsatro.sdk.service.web.request.contest.DeleteContestParticipant;

class BelsatroDefaultContestFragment$2 extends DeleteContestParticipant {
    final BelsatroDefaultContestFragment this$0;

    @Override
    public void onAfterRequest(boolean deleteSuccess) {
        if (deleteSuccess) {
            this$0.updateContent();
        }
    }

    public BelsatroDefaultContestFragment$2(final BelsatroDefaultContestFragment fragment, final String participantKey) {
        super(participantKey);
        this.this$0 = fragment;
    }
}
