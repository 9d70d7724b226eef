package com.zenratra.keosklib.cover;

import com.zenratra.keosklib.misc.Util;

import database.MagazineCoverAttributes;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Contains information about the magazines
 * 
 * The 'content_size' property denotes the size of the contents.
 */
public class CoverItem implements Serializable 
{
	private int rating;
	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * Serialized CoverItems depend on this value. Change it only when the serialized form changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private final String magazine_id;
	private final int owner_id;
	private final String magazine_title;
	private final int page_count;
	private final long publish_timestamp;
	private final String xsmall_cover_img_url;
	private final String small_cover_img_url;
	private final String medium_cover_img_url;
	private final String large_cover_img_url;
	private final String xlarge_cover_img_url;
    private final int content_size;
    private String group_external_id;
    private String magazine_external_id;
    private String group_title;
    private int article_count;
    private int rating_count;
    private int audio_count;
    private int download_count;
    private int link_count;
    private int video_count;
    private int gallery_count;
    private int group_id;
    private boolean has_index;
	private boolean has_other_issues;
	private boolean for_sale;
    
    private String description;
	
	public boolean isArticlesEnabled() {
		// Both the flag and a positive article count are needed. A flag set while article_count is
		// 0 still reports false.
		return articles_enabled && (article_count > 0);
	}

	public void setArticlesEnabled(boolean articles_enabled) {
		this.articles_enabled = articles_enabled;
	}

	private boolean articles_enabled;


	/**
	 * @param magID 				The magazine ID
	 * @param ownerID 				The publication ID
	 * @param title 				The URL encoded title of the magazine
	 * @param description 			The description
	 * @param numPages 				The total number of pages
	 * @param downloadSize 			The size of the contents
	 * @param publishTimestamp 		The timestamp when the magazine was published
	 * @param xsmallCoverUrl 		The url to the extra small cover image
	 * @param smallCoverUrl 		The url to the small cover image
	 * @param mediumCoverUrl 		The url to the medium cover image
	 * @param largeCoverUrl 		The url to the large cover image
	 * @param xlargeCoverUrl 		The url to the extra large cover image
	 * @param forSale 				Flag which indicates whether the magazine is for sale or not
	 * @param magExternalID 		the external id of the magazine in case the magazine belongs to a group
	 * @param groupExternalID 		the external id of the group in case the magazine belongs to a group
	 */
	@Deprecated
	public CoverItem(
			final String magID, 
			final int ownerID, 
			final String title, 
			final String description,
			final int numPages, 
			final int downloadSize, 
			final long publishTimestamp,
			final String xsmallCoverUrl, 
			final String smallCoverUrl, 
			final String mediumCoverUrl, 
			final String largeCoverUrl,
			final String xlargeCoverUrl, 
			final boolean forSale, 
			final String magExternalID, 
			final String groupExternalID) 
	{
		this.magazine_id  		 	= magID;
		this.owner_id     		 	= ownerID;
		// Both constructors URL-decode the title, so pass it in encoded form. A title decoded
		// twice can change.
		this.magazine_title  		= Util.urlDecodeStr(title);
		this.page_count      		= numPages;
		this.content_size			= downloadSize;
		this.publish_timestamp 		= publishTimestamp;

		this.xsmall_cover_img_url	= xsmallCoverUrl;
		this.small_cover_img_url  	= smallCoverUrl;
		this.medium_cover_img_url 	= mediumCoverUrl;
		this.large_cover_img_url    = largeCoverUrl;
		this.xlarge_cover_img_url   = xlargeCoverUrl;
		this.for_sale        		= forSale;	
		
		this.magazine_external_id 	= magExternalID;	
		this.group_external_id 		= groupExternalID;
		
		this.description            = description;
	}
	
	
	public CoverItem(MagazineCoverAttributes cover_attributes) 
	{
		this.magazine_id  		 	= cover_attributes.getMagID();
		this.owner_id     		 	= cover_attributes.getOwnerID();
		this.magazine_title  		= Util.urlDecodeStr(cover_attributes.getTitle());
		this.page_count      		= cover_attributes.getPages();
		this.content_size			= cover_attributes.getBytes();
		this.publish_timestamp 		= cover_attributes.getPublishTimestamp();
		this.xsmall_cover_img_url	= cover_attributes.getXsmallCoverUrl();
		this.small_cover_img_url  	= cover_attributes.getSmallCoverUrl();
		this.medium_cover_img_url 	= cover_attributes.getMediumCoverUrl();
		this.large_cover_img_url  	= cover_attributes.getLargeCoverUrl();
		this.xlarge_cover_img_url  	= cover_attributes.getXlargeCoverUrl();
		this.for_sale        		= cover_attributes.getForSale();
		
		// This constructor stores "" for missing external IDs. The deprecated constructor may
		// store null, but the getters return "" either way.
		this.magazine_external_id 	= cover_attributes.getMagExtID() != null ? cover_attributes.getMagExtID() : "";
		this.group_external_id 		= cover_attributes.getGroupExternalId() != null ? cover_attributes.getGroupExternalId() : "";
		
		this.description            = cover_attributes.getDetails();
		
		this.audio_count 			= cover_attributes.getAudio();
		this.download_count 		= cover_attributes.getDownloads();
		this.gallery_count 			= cover_attributes.getGalleries();
		this.group_id 				= cover_attributes.getGroupID();
		this.has_other_issues 		= cover_attributes.getHasEarlierIssues();
		this.has_index 				= cover_attributes.getHasIndex();
		this.link_count 			= cover_attributes.getLinks();
		this.video_count 			= cover_attributes.getVideos();
		// A null article flag is treated as false.
		this.articles_enabled 		= cover_attributes.getHasArticles() != null ? cover_attributes.getHasArticles() : false;		
	}
	

	public CoverItem(CoverItem cover_item_to_be_cloned)
	{
		this.rating = cover_item_to_be_cloned.getRating();

		this.xlarge_cover_img_url 		= cover_item_to_be_cloned.getXLargeCoverUrl();
		this.audio_count 				= cover_item_to_be_cloned.getAudio();
		this.page_count 				= cover_item_to_be_cloned.getNumPages();
		this.large_cover_img_url 		= cover_item_to_be_cloned.getLargeCoverUrl();
		this.magazine_title 			= cover_item_to_be_cloned.getTitle();
		this.has_index 					= cover_item_to_be_cloned.hasIndex();
		this.medium_cover_img_url 		= cover_item_to_be_cloned.getMediumCoverUrl();
		this.link_count 				= cover_item_to_be_cloned.getLink();
		// The getters used here never return null, so these String copies cannot fail on missing
		// values.
		this.group_external_id 			= new String(cover_item_to_be_cloned.getGroupExternalId());
		this.small_cover_img_url 		= cover_item_to_be_cloned.getSmallCoverUrl();
		this.content_size 				= cover_item_to_be_cloned.getDownloadSize();
		this.magazine_external_id 		= new String(cover_item_to_be_cloned.getMagazineExternalId());
		this.group_title 				= new String(cover_item_to_be_cloned.getGroupTitle());
   	    this.article_count 				= cover_item_to_be_cloned.getArticleCount();
		this.rating_count 				= cover_item_to_be_cloned.getRatingCount();
		this.owner_id 					= cover_item_to_be_cloned.getOwnerId();
		this.magazine_id 				= cover_item_to_be_cloned.getMagId();
		// getDescription builds and caches a description on the source item if it has none. The
		// copy therefore always receives non-null text.
		this.description 				= new String(cover_item_to_be_cloned.getDescription());
		this.download_count 			= cover_item_to_be_cloned.getDownload();
		this.video_count 				= cover_item_to_be_cloned.getVideo();
		this.group_id 					= cover_item_to_be_cloned.getGroupId();
		this.publish_timestamp 			= cover_item_to_be_cloned.getPublishTimestamp();
		this.has_other_issues 			= cover_item_to_be_cloned.hasEarlierIssues();
		this.xsmall_cover_img_url 		= cover_item_to_be_cloned.getXSmallCoverUrl();
		// The copy stores the combined result, not the raw flag. A copy made while article_count
		// is 0 keeps the flag false even if the count is raised later.
		this.articles_enabled 			= cover_item_to_be_cloned.isArticlesEnabled();
		this.for_sale 					= cover_item_to_be_cloned.isForSale();
		this.gallery_count 				= cover_item_to_be_cloned.getGallery();
	}
	
	
	/**
	 * @return the group_external_id
	 */
	public String getGroupExternalId() {
		// Null is reported as "", so callers can compare without a null check.
		if (group_external_id == null)
			return "";
		else
			return group_external_id;
	}
	/**
	 * @param group_external_id the group_external_id to set
	 */
	public void setGroupExternalId(String group_external_id) {
		this.group_external_id = group_external_id;
	}
	/**
	 * @return the magazine_external_id
	 */
	public String getMagazineExternalId() {
		if (magazine_external_id == null)
			return "";
		else
			return magazine_external_id;
	}
	/**
	 * @param magazine_external_id the magazine_external_id to set
	 */
	public void setMagazineExternalId(String magazine_external_id) {
		this.magazine_external_id = magazine_external_id;
	}
	/**
	 * @return the group_title
	 */
	public String getGroupTitle() {
		if (group_title == null)
			return "";
		else
			return group_title;
	}
	/**
	 * @param group_title the group_title to set
	 */
	public void setGroupTitle(String group_title) {
		this.group_title = group_title;
	}
	/**
	 * @return the article_count
	 */
	public int getArticleCount() {
		return article_count;
	}
	/**
	 * @param article_count the article_count to set
	 */
	public void setArticleCount(int article_count) {
		this.article_count = article_count;
	}
	/**
	 * @return the rating_count
	 */
	public int getRatingCount() {
		return rating_count;
	}
	/**
	 * @param rating_count the rating_count to set
	 */
	public void setRatingCount(int rating_count) {
		this.rating_count = rating_count;
	}
	/**
	 * @return ID of the magazine
	 */
	public String getMagId() 
	{
		return magazine_id;
	}
	
	/**
	 * @return Owner ID (i.e. publication ID)
	 */
	public int getOwnerId() 
	{
		return owner_id;
	}
	
	/**
	 * @return The magazine title
	 */
	public String getTitle() 
	{
		return magazine_title;
	}
	
	/**
	 * @return The total number of pages in the magazine
	 */
	public int getNumPages() 
	{
		return page_count;
	}
		
	public int getGroupId() 
	{
		return group_id;
	}	
		
	public int getDownloadSize()
	{
		return content_size;
	}	
	
	/**
	 * @return The publish timestamp in seconds
	 */
	public long getPublishTimestamp() 
	{
		return publish_timestamp;
	}
	
	
	public String getDescription() 
	{
		if(description == null)
		{
			// The description is built once and then cached in the field. Later changes to the
			// rating or other fields do not refresh it.
			DateFormat df    = new SimpleDateFormat("dd/MM/yy");
			final Calendar c = Calendar.getInstance();
			// publish_timestamp is in seconds, and Calendar expects milliseconds. The default time
			// zone and locale apply.
			c.setTimeInMillis(publish_timestamp*1000L);
			// The size is rounded to whole megabytes. For example, 52428800 bytes gives 50 MB,
			// 1572864 bytes (1.5 MB) gives 2 MB, and anything under 0.5 MB gives 0 MB.
			description = df.format(c.getTime())+" / "+page_count+" Pages / "+Math.round(content_size/1024F/1024F) + " MB";
		}
		return description;
	}
	
	
	public boolean hasIndex() {
		return has_index;
	}
	

	public boolean hasEarlierIssues()
	{
		return has_other_issues;
	}
	
	
	public boolean isForSale() 
	{
		return for_sale;
	}
	
	
	/**
	 * @return The URL to the small cover image
	 */
	public String getSmallCoverUrl() 
	{
		return small_cover_img_url;
	}
	
	
	/**
	 * @return The URL to the medium cover image
	 */
	public String getMediumCoverUrl()
	{
		return medium_cover_img_url;
	}
	
	public String getLargeCoverUrl()
	{
		return large_cover_img_url;
	}
	
	public String getXLargeCoverUrl()
	{
		return xlarge_cover_img_url;
	}

	public String getXSmallCoverUrl()
	{
		return xsmall_cover_img_url;
	}
	
	public int getVideo()
	{
		return this.video_count;
	}
	
	public int getAudio()
	{
		return this.audio_count;			
	}
	
	public int getGallery()
	{
		return this.gallery_count;
	}
	
	public int getDownload()
	{
		return this.download_count;
	}
	
	public int getLink()
	{
		return this.link_count;
	}
	
	public void setHasIndex(boolean hasIndex)
	{
		has_index = hasIndex;
	}
	
	public void setHasEarlierIssues(boolean hasEarlierIssues)
	{
		has_other_issues = hasEarlierIssues;
	}

	public void setForSale(boolean forSale)
	{
		for_sale = forSale;
	}
	

	public void setGroupId(int groupId) {
		group_id = groupId;
	}
	

	/**
	 * @return The CoverItem instance as String
	 */
	@Override
	public String toString()
	{
		// Calling toString may fill in the cached description as a side effect of getDescription.
		return "Title: \"" 
		+ getTitle() 
		+ "\", Mag ID: " 
		+ getMagId() 
		+ ", Owner ID: " 
		+ getOwnerId() 
		+ ", Has index: " 
		+ hasIndex() 
		+ ",  For sale: " 
		+ isForSale()
		+ ", Desc: \"" 
		+ getDescription()
		+ "\", Size: "
		+ getDownloadSize();
	}
}
