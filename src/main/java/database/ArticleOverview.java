package database;

/**
 * Entity mapped to table "ARTICLE_OVERVIEW".
 */
public class ArticleOverview {

    private Long id;

    public ArticleOverview() {
    }

    public ArticleOverview(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
