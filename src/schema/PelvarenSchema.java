/*
 * Defines three entities in one schema and generates code for them. Article and Category are
 * joined many-to-many through ArticleCategory, which stores the two ids as plain longs rather than
 * as declared relations.
 */
import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

/**
 * The app database's schema. The build runs this with greendao-generator, which writes the classes
 * of com.pelvaren.app.greendao into the folder given as the argument.
 */
public class PelvarenSchema {

    public static void main(String[] args) throws Exception {
        // Version 1 is the database version the generated DaoMaster opens with.
        Schema schema = new Schema(1, "com.pelvaren.app.greendao");

        // Properties in the order of Article's constructor
        Entity article = schema.addEntity("Article");
        // The long primary key; the app keys articles by server post id, as the tests load Post 12
        // with load(12L).
        article.addIdProperty();
        article.addStringProperty("title");
        article.addStringProperty("excerpt");
        article.addStringProperty("content");
        article.addIntProperty("authorId");
        article.addStringProperty("date");
        article.addStringProperty("modifiedDate");
        article.addStringProperty("link");
        article.addStringProperty("slug");
        // status has no counterpart in Post.
        article.addIntProperty("status");
        article.addStringProperty("commentStatus");
        article.addStringProperty("thumbnail");
        article.addStringProperty("thumbnailSmall");
        article.addStringProperty("thumbnailMedium");
        article.addStringProperty("thumbnailLarge");
        article.addIntProperty("likesCount");
        article.addIntProperty("commentsCount");
        article.addIntProperty("viewsCount");
        // dateLocal and the four flags after it are app-side state with no field in Post.
        article.addStringProperty("dateLocal");
        article.addBooleanProperty("liked");
        article.addBooleanProperty("deleted");
        article.addBooleanProperty("favorite");
        article.addBooleanProperty("readLater");

        Entity category = schema.addEntity("Category");
        category.addIdProperty();
        category.addStringProperty("name");
        category.addStringProperty("slug");
        category.addIntProperty("parent");
        category.addIntProperty("count");

        // Links an article to each of its categories
        Entity articleCategory = schema.addEntity("ArticleCategory");
        // Autoincrement, so link ids are never reused after deletes.
        articleCategory.addIdProperty().autoincrement();
        articleCategory.addLongProperty("categoryId");
        articleCategory.addLongProperty("articleId");

        // The output folder argument is required; without it, args[0] throws.
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
