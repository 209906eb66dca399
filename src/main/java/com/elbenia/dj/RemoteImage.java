/*
 * Wraps the global Universal Image Loader instance for the app. The constructor builds a
 * configuration whose disk cache lives in the app's image directory, then initialises the loader
 * with it. initOptionOne and initOptionTwo replace the one set of display options, a plain one or
 * one with rounded corners. displayImage uses whichever was set last, and options stays null until
 * one of them runs.
 */
package com.elbenia.dj;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elbenia.dj.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

public class RemoteImage {
    private static RemoteImage instance;
    
    private ImageLoaderConfiguration config;
    
    /**
     * One field shared by every displayImage call on this object; the last init call decides the
     * look for all later images.
     */
    private DisplayImageOptions options;
    
    /**
     * defaultRes is shown while loading, for an empty address and on failure. RGB_565 stores 2
     * bytes per pixel instead of 4, which halves the memory a cached bitmap takes.
     */
    public void initOptionOne(int defaultRes){
        options = new DisplayImageOptions.Builder()
        .delayBeforeLoading(100)
        .showImageOnLoading(defaultRes) 	//设置图片在下载期间显示的图片
        .showImageForEmptyUri(defaultRes) //设置图片Uri为空或是错误的时候显示的图片		
        .showImageOnFail(defaultRes) //设置图片加载/解码过程中错误时候显示的图片
        .cacheInMemory(true) //设置下载的图片是否缓存在内存中
        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 设置图片以如何的编码方式显示
        .bitmapConfig(Bitmap.Config.RGB_565)
        .resetViewBeforeLoading(true)//设置图片在下载前是否重置，复位
        .displayer(new SimpleBitmapDisplayer()) // 正常显示一张图片 
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .build();
    }
    
    public RemoteImage(Context context){
        // The configuration must be built before init, since init receives the config field.
        initConfig(context);
        ImageLoader.getInstance().init(config);
    }
    
    public void initConfig(Context context){
        String imagePath = Utils.getImageDir(context);
        File file = new File(imagePath);
        // The disk cache goes into the directory Utils.getImageDir returns, and that directory is
        // the one passed to diskCache below.
        UnlimitedDiskCache cacheDir = new UnlimitedDiskCache(file); //无限制 内存卡缓存空间制定文件夹
      
        // Memory-cached images are limited to 480x800. The disk cache allows 50 * 1024 * 1024 =
        // 52428800 bytes and 100 files, the memory cache 2 MB held through weak references, and 3
        // loader threads run at priority NORM_PRIORITY - 2 = 3.
        config = new ImageLoaderConfiguration.Builder(context)
        .memoryCacheExtraOptions(480, 800)
        .diskCacheSize(50 * 1024 * 1024)
        .memoryCacheSize(2 * 1024 * 1024)
        .memoryCache(new WeakMemoryCache())
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .threadPoolSize(3) //线程池内加载的数量
        .diskCacheFileCount(100)
        .diskCache(cacheDir)//自定义缓存路径
        // 自定义解码器
        .imageDecoder(new BaseImageDecoder(true))
        // 自定义下载器
        .imageDownloader(new BaseImageDownloader(context))
        .defaultDisplayImageOptions(DisplayImageOptions
        .createSimple())
        .writeDebugLogs().build();
    }
    
    /**
     * Same as initOptionOne except for the displayer, which rounds the corners with a radius of
     * 180 pixels, so a square image looks circular when its side is no larger than 360.
     */
    public void initOptionTwo(int defaultRes){
        options = new DisplayImageOptions.Builder()
        .delayBeforeLoading(100)
        .showImageOnLoading(defaultRes) 	//设置图片在下载期间显示的图片
        .showImageForEmptyUri(defaultRes) //设置图片Uri为空或是错误的时候显示的图片		
        .showImageOnFail(defaultRes) //设置图片加载/解码过程中错误时候显示的图片
        .cacheInMemory(true) //设置下载的图片是否缓存在内存中
        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 设置图片以如何的编码方式显示
        .bitmapConfig(Bitmap.Config.RGB_565)
        .resetViewBeforeLoading(true)//设置图片在下载前是否重置，复位
        .displayer(new RoundedBitmapDisplayer(180))//是否设置为圆角，弧度为多少
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .build();
    }
    
    public void displayImage(String url,ImageView imageView){
        ImageLoader loader = ImageLoader.getInstance();
        loader.displayImage(url, imageView, options);
    }
    
    /**
     * The same global loader displayImage uses, so callers who pass their own options here skip
     * the field set by the init methods.
     */
    public ImageLoader getImageLoader(){
        return ImageLoader.getInstance();
    }

}
