package com.zenratra.keosklib.archives;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveListAdaptor extends BaseAdapter{
	
	//產生視圖資源
		private final LayoutInflater mInflater;
		//儲存起始及結束封面資料來源供畫面顯示於封面列表視圖			
		private final List<String> mVisibleItemList;
		//封面資料來源
		private final MagazineOverviewDatasource mMagazineOverviewDatasource;
		//圖片下載
		private final ImageDownloader mImageDownloader;
		//雜誌封面png副檔名
		private static final String COVER_IMAGE_FILE_EXTENSION="png";
		//選擇圖片資料來源
		private final CoverItemList mCoverItemList;
		//滑動前後位置
		private int mLastPosition;
		//圖片載入前的暫時圖片
		private final Drawable mTempImage;
		
		
		//static 顯示可見封面物件的大小
		private static int sVisibleItems=0;
		//static 偵測是否向下滑動佈林符號
		private static boolean sScrollingDown=false;
		//封面尺寸
		private static final int ITEM_SIZE=157;
		private static final int LIST_ITEM_ODD_BACKGROUND = Color.rgb(46, 46, 46);
		private static final int LIST_ITEM_EVEN_BACKGROUND = Color.BLACK;
		
		/**
		 * constructor
		 * 
		 * @param context 上下文
		 * @param magazineOverviewDatasource 封面資料來源,儲存起始及結束封面資料來源供畫面顯示於封面列表視圖
		 * @param coverItemList 選擇圖片資料來源,如雜誌的全部圖片物件
		 * 
		 */
		public ArchiveListAdaptor(Context context, MagazineOverviewDatasource magazineOverviewDatasource,CoverItemList coverItemList){
					
			mInflater = LayoutInflater.from(context);
			mMagazineOverviewDatasource=magazineOverviewDatasource;
			sVisibleItems=Util.getScreenHeight(context, true)/ITEM_SIZE;					
			mCoverItemList = coverItemList;		
			mVisibleItemList=new ArrayList<String>();
			File coverImageCacheDir = null;
			try {
				coverImageCacheDir = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
			} catch (Paths.MediaNotMountedException e) {
				e.printStackTrace();
			}
			mImageDownloader = new ImageDownloader(true, coverImageCacheDir, 17, 30, -1, COVER_IMAGE_FILE_EXTENSION);
			
			//設定半透明灰色的暫時圖片
			mTempImage=context.getResources().getDrawable(android.R.color.darker_gray);
			mTempImage.setAlpha(150);
			
		}
	
		
		@Override
		public int getCount(){
			return mCoverItemList.getCoverItems().size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * 設定滑動向上或向下佈林符號
		 * 
		 * @param positon 
		 * 		  指定類別的滑動向上或向下的起始滑動位置
		 */
		private void getDirection(int positon){
			
			if(positon> mLastPosition){
				sScrollingDown=true;
			}else{
				sScrollingDown=false;
			}	
		}
		
		
		/**
		 * 向下滑動移除第一位置,向上滑動移除最後位置
		 * 
		 * @param magId
		 * 		  現存封面物件
		 */
	private void insertInList(String magId){ 	   
	   
	   if(sScrollingDown && mVisibleItemList.size()==sVisibleItems && !mVisibleItemList.contains(magId)){	   		 
			 mVisibleItemList.remove(0);
			 mVisibleItemList.add(magId);
			
	   }else if(!sScrollingDown && mVisibleItemList.size()==sVisibleItems && !mVisibleItemList.contains(magId)){
			 mVisibleItemList.remove(mVisibleItemList.size()-1);
			 mVisibleItemList.add(0, magId);
			
	   }else if(mVisibleItemList.size()< sVisibleItems && !mVisibleItemList.contains(magId)){    
		    mVisibleItemList.add(magId);		   
		}
	   
	 mMagazineOverviewDatasource.setVisibleMagazineArchive(mVisibleItemList);
			
	}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CoverItem archiveCoverItem = mCoverItemList.getCoverItems().get(position);		
			ArchiveItemView archiveItemView;
			
			/* 利用convertView 回收前一個view再利用 */
			if (convertView != null) {
                // 重復使用
				archiveItemView = (ArchiveItemView) convertView;
            } else {
               // new 一個
                convertView = mInflater.inflate(R.layout.archives_layout, null);
                archiveItemView = (ArchiveItemView) convertView;
                // 設置archiveItemView的
                archiveItemView.setup(mMagazineOverviewDatasource);
            }
	
		// 	起始滑動向上向下設定
		getDirection(position);
		// 插入封面資料來源供畫面顯示於封面列表視圖
		insertInList(archiveCoverItem.getMagId());
		
		//依據雙數列與單數列顯示黑色或深灰
		if(position%2==0){
			archiveItemView.setBackgroundColor(LIST_ITEM_EVEN_BACKGROUND);
		}else{
			archiveItemView.setBackgroundColor(LIST_ITEM_ODD_BACKGROUND);
		}
		
		//顯示封面物件資料
		archiveItemView.showArchiveItem(archiveCoverItem);
		//下載並顯示封面圖片
		mImageDownloader.downloadImage(archiveCoverItem.getMediumCoverUrl(), archiveItemView.getImageView(), mTempImage, null, null, 0);			
		mLastPosition=position;
		return archiveItemView;
		}
}
