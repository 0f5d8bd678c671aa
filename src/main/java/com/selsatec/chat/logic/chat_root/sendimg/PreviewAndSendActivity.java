package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import media.BitmapUtils;
import media.UriUtils;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import app.chat.send.ChatMessageSender;
import app.chat.send.MessageRouter;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import naming.FileNameEncoder;
import files.FileCleaner;
import text.StringUtils;

/**
 * 图片预览界面。
 *
 */
public class PreviewAndSendActivity extends ImageViewActivity
{
	private static final String TAG = "PreviewAndSendActivity";

	private final int quality = 75;
	private String savedFileName = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);

		setTitle(loadString(R.string.chat_sendpic_preview_and_send_title));

		getActionLayout().setVisibility(View.VISIBLE);
		getActionButton().setVisibility(View.VISIBLE);
		getActionButton().setText(getString(R.string.chat_sendpic_image_view_sendpic));
		// In this preview the save action is hidden and the action button sends the image.
		saveView.setVisibility(View.GONE);
	}

	/** 
	* 发送图片.
	* 
	* @param toUid 好友或群聊uid
	* @param chatType 聊天类型
	* @param fileName 图片素材的文件名
	*/
	public static void sendImage(final Context ctx, final String toUid, final int chatType, final String fileName)
	{
		// Passes true, so the message is routed and sent through ChatMessageSender. No observer is
		// notified.
		sendImageMessage(ctx, true, toUid, null, chatType, fileName, null);
	}

	/**
	 * 发送图像消息
	 *
	 * @param ctx 上下文，需要真正发送时必须是Activity
	 * @param send true表示将消息的二级发送状态置为0并真正发送
	 * @param toUid 好友或群聊uid
	 * @param toName 好友或群聊昵称，仅在聊天类型为1时使用
	 * @param chatType 聊天类型（0、1或2）
	 * @param fileName 图片素材的文件名
	 * @param observer 非null时用于回调构造好的消息对象
	 */
	public static void sendImageMessage(final Context ctx, boolean send, final String toUid
			, final String toName, final int chatType, final String fileName
			, final Observer observer)
	{
		// 先构造图片消息的消息体对象
		String fingerPrint = Protocal.genFingerPrint();
		// The same fingerprint goes into the message and into every sendImage call, which ties the
		// routed entity to its transmission.
		final Message msg = MessageExt.createChatMsgEntity_OUTGO_IMAGE(fileName, fingerPrint);
		// When true, the secondary send status is set to 0 and the casts below require ctx to be
		// an Activity.
		if(send)
		{
			msg.setSendStatusSecondary(0);
		}

		if(chatType == 0)
		{
			MessageRouter.saveMessage(ctx, chatType, toUid, msg);
			// 真正发送
			if(send)
				 ChatMessageSender.sendImage((Activity)ctx, chatType, toUid, null, fileName, fingerPrint, null);
		}
		else if(1 == chatType)
		{
			// Only chat type 1 passes the name on. The other branches pass null.
			MessageRouter.saveMessage(ctx, chatType, toUid, msg);
			// 真正发送（带昵称）
			if(send)
				 ChatMessageSender.sendImage((Activity)ctx, chatType, toUid, toName, fileName, fingerPrint, null);
		}
		else if(2 == chatType)
		{
			MessageRouter.saveMessage(ctx, chatType, toUid, msg);
			// 真正发送
			if(send)
				 ChatMessageSender.sendImage((Activity)ctx, chatType, toUid, null, fileName, fingerPrint, null);
		}

		// This runs even when the chat type matched no branch, so a caller may receive a message
		// that was never routed.
		if(observer != null)
			observer.update(null, msg);
	}

	/**
	 * 计算传入字节数组的md5值。
	 *
	 * @param oribs 要计算md5值的字节数组
	 * @return 计算出的md5字符串，出错时返回null
	 */
	private static String computeMd5(byte[] oribs)
	{
		try
		{
			return FileCleaner.md5Hex(oribs);
		}
		catch(Exception e)
		{
			Log.w(TAG, "【SendPic】计算MD5码时出错了，"+e.getMessage(), e);
		}
		// Callers treat null as failure and stop the upload.
		return null;
	}

	/**
	 * 将传入的图片文件重命名为由它的md5值编码得到的文件名。
	 *
	 * @param file 传入的图片文件，此文件一般是当前消息要发送的图片文件
	 * @return 如果文件数据读取、md5计算和重命名均正常完成，则返回true，否则返回false
	 */
	private static boolean renameByMd5(Context context, final File file, Observer observer)
	{
		File renamed = null;
		try
		{
			// The whole file is loaded into memory, hence the OutOfMemoryError handler below.
			final byte[] oribs = FileCleaner.readBytes(file);
			if (oribs == null)
				return false;

			String md5OfFile = computeMd5(oribs);
			if(md5OfFile == null)
				return false;

			// 拿到编码后的文件名
			String encodedName = FileNameEncoder.encode(md5OfFile);

			try
			{
				// rename
				renamed = new File(file.getParent()+"/"+ encodedName);
				if(!file.renameTo(renamed))
					throw new IOException("renameTo returned false");

				if(observer != null)
					observer.update(null, renamed.getName());
				return true;
			}
			catch(Exception e)
			{
				Log.e(TAG, "【SendPic】将临时文件"+file+"重命名失败了，上传将不能继续！", e);
			}

			// 清理工作
			try
			{
				if(renamed != null)
					renamed.delete();
			}
			catch(Exception e)
			{}
		}
		catch(OutOfMemoryError oome)
		{
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendpic_preview_and_send_oom), WidgetUtils.ToastType.WARN);
			Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", oome);
		}
		catch(Exception e)
		{
			Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
		}
		return false;
	}

	@Override
	protected void compressAndSend(){
		// The observer runs synchronously inside renameByMd5, so savedFileName already holds the
		// md5-based name when sendImage reads it below.
		final Observer observer = (observable, o) -> onFileNameUpdated(observable, o);
		//图片质量压缩
		if(compressImage(this, imageDataType, imagePath, previewBitmap, quality, observer)) {
			// An unparsable chatTypeString becomes -1, which matches no branch in sendImageMessage,
			// so the message is neither routed nor sent.
			int chatType = StringUtils.toInt(chatTypeString, -1);
			// 压缩成功后发送
			sendImage(this, toUid, chatType, savedFileName);
		}else{
			WidgetUtils.showToast(PreviewAndSendActivity.this, loadString(R.string.chat_sendpic_preview_and_send_compressfailed), WidgetUtils.ToastType.WARN);
		}
		// The activity closes whether or not compression succeeded.
		finish();
	}

	private void onFileNameUpdated(Observable observable, Object o){
		savedFileName = (String)o;
	}

	public static boolean compressImage(Context context, int imageDataType, String savedPath, Bitmap bitmap, int quality, Observer observer){
		if(null == bitmap){
			return false;
		}
		try
		{
			boolean r = false;

			File savedPathFile = null;
			// Data type 0 treats savedPath as a file system path, and data type 1 treats it as a Uri
			// string resolved to a file. Any other value leaves the file null and returns false.
			if(imageDataType == 0)
			{
				savedPathFile = new File(savedPath);
			}
			else if(imageDataType == 1)
			{
				savedPathFile = UriUtils.getFile(context, Uri.parse(savedPath));
			}
			else
				Log.w(TAG, "无效的imageDataType="+imageDataType);

			if(null != savedPathFile)
			{
				// 压缩处理
				r = BitmapUtils.compress(bitmap, quality, savedPathFile);
				if(!r)
				{
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为："+quality+", 将要保存路径是："+savedPathFile);
					return false;
				}
				else
				{
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为："+quality+", 临时文件保存路径是："+savedPathFile);
					// 压缩完成后执行重命名操作
					r = renameByMd5(context, savedPathFile, observer);
					if(r)
						Log.d(TAG, "【SendPic】要发送的图片重命名完成.");
					else
					{
						Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
						return false;
					}
				}
			}
			else
			{
				Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath="+savedPathFile);
				return false;
			}

		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！", e);
			return false;
		}
		return true;
	}
}
