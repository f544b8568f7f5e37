/*
 * Keeps one stored article in step with its Firebase node. When the base class reports a node
 * change, the Firebase update timestamp is compared with the article's internal update time read
 * from Realm. A FetchSingleArticle request is sent unless Firebase is no newer, and its success
 * calls the inherited onUpdate.
 */
package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.article.FetchSingleArticle;
import com.belsatro.sdk.util.CTextUtils;

import java.util.Date;
import java.util.Map;

/**
 * Keeps track of Firebase paths and fetches
 * Article changes from server, by listening Firebase "articles/..." path
 */

public class ArticleFirebaseConnection extends FirebaseConnection {

    private static final String ARTICLE_PATH = "articles/";

    private final String articleKey;

    private ArticleFirebaseConnection(String articleKey) {
        this.articleKey = articleKey;
    }

    private void fetchArticle(Date latestUpdate) {

        // An empty key sends nothing, so no onUpdate follows this change.
        if (!CTextUtils.isEmpty(articleKey)) {
            new FetchSingleArticle(articleKey, latestUpdate)
                    .setOnSuccessListener(this::onUpdate)
                    .runRequest();
        }
    }

    private Date getInternalUpdate() {
        // A missing article gives null, which always leads to a fetch.
        return BelsatroRealmHelper.read(realm -> {
                    BelsatroArticleData data = BelsatroArticleData.getArticle(realm, articleKey);
                    if (data != null) {
                        return data.getInternalUpdateTime();
                    }
                    return null;
                }
        ).getData();
    }

    public static ArticleFirebaseConnection init(String articleKey) {
        return new ArticleFirebaseConnection(articleKey);
    }

    @Override
    public String getPath() {
        return ARTICLE_PATH + articleKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> data) {
        QLog.d(getTag(), "internalFirebaseDataChange");
        Date firebaseDate = FirebaseUtil.getFirebaseUpdateTimestamp(data);
        Date internalUpdate = getInternalUpdate();

        // Both dates must be known and Firebase must be equal or older to skip. For example, 12:00
        // against 12:00 skips, while 12:05 against 12:00 fetches.
        if (firebaseDate != null && internalUpdate != null &&
                !firebaseDate.after(internalUpdate)) {
            return;
        }

        fetchArticle(firebaseDate);
    }
}
