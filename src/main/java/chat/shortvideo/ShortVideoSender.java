/*
 * Sends a recorded short video to a chat after checking, renaming and optionally confirming it. An
 * instance holds the recording's path, target chat and duration; send() either shows a confirm
 * dialog or goes straight to prepareAndSend(), which validates the file with checkFile(). It then
 * hashes the file off the UI thread, renames it after the hash, writes a scaled first-frame
 * preview and hands it to sendFile(). The static sendFileMessage() saves the outgoing message,
 * then uploads or, for forwards, skips the upload, and both paths end in forwardToChat().
 */
package chat.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import media.BitmapUtils;
import files.FileUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import app.chat.send.ChatMessageSender;
import app.chat.send.MessageRouter;
import core.ShortVideoConfig;
import upload.UploadTaskManager;
import chat.file.FileUploader;
import files.FileCleaner;
import text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 拍摄/录制好的短视频的发送器。
 * <p>
 * 上传前会计算md5码，并将短视频文件重命名。
 * <p>
 * 用法：
 * new ShortVideoSender(xxx).send();
 *
 * @see ShortVideoConfig
 */
public class ShortVideoSender
{
	/**
	 * Shared by the static and instance methods, so every log line from this sender carries the
	 * same tag.
	 */
	private static final String logTag = "ShortVideoSender";

	/**
	 * 上下文.
	 */
	private Context context = null;
	/**
	 * 聊天类型.
	 */
	private int chatType = -1;
	/**
	 * 好友或群聊uid.
	 */
	private String toUid = null;
	/**
	 * 好友或群聊昵称.
	 */
	private String toName = null;
	/**
	 * 要发送的视频所在文件路径.
	 */
	private String filePath = null;
	/**
	 * 要发送的视频文件所代表的视频时长（单位：毫秒）.
	 */
	private long duration;
	/**
	 * 是否由视频录制达到了时长上限.
	 */
	private boolean limitReached = false;
	/**
	 * 发送前是否显示确认dialog.
	 */
	private boolean showConfirm = true;

	/**
	 * Same as the full constructor with showConfirm set to true, so send() will ask the user
	 * first.
	 */
	public ShortVideoSender(Context context, int chatType, String toUid, String toName, String filePath, long duration, boolean limitReached)
	{
		this(context, chatType, toUid, toName, filePath, duration, limitReached, true);
	}

	/**
	 * Only stores the arguments; nothing is validated until send() and checkFile() run.
	 */
	public ShortVideoSender(Context context, int chatType, String toUid, String toName, String filePath, long duration, boolean limitReached, boolean showConfirm)
	{
		this.context = context;
		this.chatType = chatType;
		this.toUid = toUid;
		this.toName = toName;
		this.filePath = filePath;
		this.duration = duration;
		this.limitReached = limitReached;
		this.showConfirm = showConfirm;
	}

	/**
	 * 对视频文件进行发送前的处理（计算md5码、重命名、生成首帧预览图），然后将文件列入发送任务中.
	 */
	private void prepareAndSend()
	{
		// ** 1. 文件校验
		if (this.checkFile())
		{
			// The md5 step runs in doInBackground, and all follow-up work runs in
			// onPostExecuteImpl, so the rename, preview and send happen only after the hash is
			// known.
			new DataLoadingAsyncTask(context, "视频准备中，请稍候..")
			{
				@Override
				protected Object doInBackground(Object... params)
				{
					// The params passed by execute are empty and ignored; calculateMd5 reads the
					// filePath field directly.
					return calculateMd5((String[]) params);
				}

				@Override
				protected void onPostExecuteImpl(Object result)
				{
					if (result != null && result instanceof String)
					{
						// ** 3. 用md5码重命名文件
						String fileMd5 = (String) result;
						// The renamed name combines the duration and the md5; after this the
						// filePath field still names the old, no longer existing file.
						File renamedFile = renameTempFile(new File(filePath), fileMd5, duration);

						if (renamedFile != null)
						{
							Log.d(logTag, "【SendShortVideo】要发送的短视频文件重命名完成.");
							String renamedFileName = renamedFile.getName();
							String renamedFilePath = renamedFile.getAbsolutePath();

							// 检查一下要发送的文件在现有上传任务列表中是否已存在
							UploadTaskManager utm = MyApplication.getInstance().getSessionManager().getUploadTaskManager();
							// Uses the md5 as the upload task key, so a second send of identical
							// content is refused while the first is still queued; with no task
							// manager the send always proceeds.
							if (utm == null || !utm.containsTask(fileMd5))
							{
								// ** begin 生成首帧预览图

								try
								{
									Bitmap firstFrame = FileUtils.getVideoFirstFrame(renamedFilePath);
									if (firstFrame != null)
									{
										// Fits the first frame into a 160 by 160 dp box converted
										// to pixels for the current screen density.
										float decreaseToPercent = BitmapUtils.calculateScale(firstFrame, WidgetUtils.dip2px(MyApplication.getInstance(), 160.0F), WidgetUtils.dip2px(MyApplication.getInstance(), 160.0F));
										// 无需缩小时固定按0.6的比例缩小
										if (decreaseToPercent >= 1)
											decreaseToPercent = 0.6F;

										Log.d(logTag, "【短视频首帧图缩小比例计算完成】decreaseToPercent=> " + decreaseToPercent);

										Bitmap scaledBitmap = BitmapUtils.scaleBitmap(firstFrame, decreaseToPercent, true);
										if (scaledBitmap != null)
										{
											// The preview file name is derived from the renamed
											// video name, so the preview and the video share the
											// md5-based name.
											String firstFrameFileName = ShortVideoFiles.getFirstFrameFileName(renamedFileName);
											File firstFrameFile = new File(ShortVideoFiles.getFirstFrameDir() + firstFrameFileName);
											// Creates the preview directory on first use so
											// compress has somewhere to write.
											if (!firstFrameFile.getParentFile().exists())
												firstFrameFile.getParentFile().mkdirs();

											// Saves at quality 75; a false result is not logged,
											// and sending still goes ahead without a preview.
											if (BitmapUtils.compress(scaledBitmap, 75, firstFrameFile))
												Log.i(logTag, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置：" + firstFrameFile.getAbsolutePath() + "）");
										}
										else
											Log.w(logTag, "【短视频上传-首帧预览图生成】视频" + renamedFilePath + "的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
									}
									else
										Log.w(logTag, "【短视频上传-首帧预览图生成】视频" + renamedFilePath + "的首帧预览图保存失败！");
								}
								catch (OutOfMemoryError e)
								{
									// Preview failures, including running out of memory on a large
									// frame, are only logged; execution falls through to the real
									// send below either way.
									Log.w(logTag, "【短视频上传-首帧预览图生成】视频" + renamedFilePath + "的首帧图片尺寸压缩时OOM了", e);
								}
								catch (Exception e)
								{
									Log.w(logTag, "【短视频上传-首帧预览图生成】视频" + renamedFilePath + "的首帧生成过程中出错了，原因：" + e.getMessage(), e);
								}

								// ** end 生成首帧预览图

								// ** 4. 正式发送
								sendFile(context, false, toUid, toName, chatType, renamedFilePath, fileMd5);
							}
							else
							{
								Log.d(logTag, "【短视频上传】要上传的短视频：" + renamedFilePath + "， 已存在相同的上传任务，本次任务没有继续！");
								WidgetUtils.showToast(context, "文件" + renamedFileName + "已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
							}
						}
						else
						{
							Log.e(logTag, "【SendShortVideo】要发送的短视频重命名失败！");
							WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
						}
					}
					else
					{
						WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}

				// Returns null on any exception, which onPostExecuteImpl turns into the
				// md5-failure toast.
				protected String calculateMd5(String... params)
				{
					try
					{
						// ** 2. 计算得到文件的md5码
						return FileUtils.md5(filePath);
					}
					catch (Exception e)
					{
						Log.w(logTag, e);
					}
					return null;
				}
			}.execute(new String[0]);
		}
	}

	/**
	 * <b>上传、转发</b>本地已存在的短视频文件.</p>
	 * 逻辑是：转发时无需再上传文件；而上传时，成功后直接发送消息。
	 *
	 * @param context     UI上下文
	 * @param forwardOnly true表示不需要上传文件，直接转发，false表示需要先上传成功再发送
	 * @param toUid       好友或群聊uid
	 * @param toName      好友或群聊昵称
	 * @param chatType    聊天类型
	 * @param localFilePath 本地文件的绝对路径（形如/sdcard/abc.mp4）
	 * @param fileMd5     文件的md5码
	 * @see #sendFileMessage(Context, boolean, String, String, int, String, String, Observer)
	 */
	public static void sendFile(Context context, boolean forwardOnly, String toUid, String toName, int chatType, String localFilePath, String fileMd5)
	{
		// No outer observer is passed, so the caller gets no completion callback.
		sendFileMessage(context, forwardOnly, toUid, toName, chatType, localFilePath, fileMd5, null);
	}

	/**
	 * <b>上传、转发</b>本地已存在的短视频文件.</p>
	 * 逻辑是：转发时无需再上传文件；而上传时，成功后直接发送消息。
	 *
	 * @param context     UI上下文
	 * @param forwardOnly true表示不需要上传文件，直接转发，false表示需要先上传成功再发送
	 * @param toUid       好友或群聊uid
	 * @param toName      好友或群聊昵称
	 * @param chatType    聊天类型
	 * @param localFilePath 本地文件的绝对路径（形如/sdcard/abc.mp4）
	 * @param fileMd5     文件的md5码
	 * @param observerOuter 发送结果回调
	 */
	public static void sendFileMessage(Context context, boolean forwardOnly, String toUid, String toName, int chatType, String localFilePath, String fileMd5, Observer observerOuter)
	{
		// 文件名（最后一级，非全路径）
		String fileName = new File(localFilePath).getName();
		// File.length() yields 0 for a missing file rather than throwing.
		long fileSize = new File(localFilePath).length();
		// ** 生成唯一指纹码
		String fingerPrint = Protocal.genFingerPrint();

		// This FileMeta keeps the local path for the saved message; forwardToChat later builds its
		// own with a null path.
		FileMeta fileMeta = new FileMeta(fileName, fileMd5, fileSize, localFilePath);

		// 构造一个消息实体对象用于转发或后续的上传
		Message message = null;
		// Only chat types 0, 1 and 2 get a saved local message; for any other type message stays
		// null and forwardToChat sends nothing.
		if (chatType == 0 || 1 == chatType || 2 == chatType)
		{
			message = MessageRouter.saveMessage(context, chatType, toUid, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPrint));
		}

		// 上传（或转发）完成后的回调
		// The same callback runs after a real upload and after a forward, so both paths end in
		// forwardToChat.
		Observer taskObserver = (o, arg) ->
		{
			// 上传或转发完成后发出消息
			forwardToChat(fileName, fileMd5, fileSize, chatType, context, toUid, fingerPrint, observerOuter, toName, o, arg);
		};

		// In upload mode the saved message and the callback are handed to FileUploader; in forward
		// mode the callback is invoked at once on the calling thread with null arguments.
		if (!forwardOnly)
		{
			// ** 【先】上传
			FileUploader.upload(context, fileName, localFilePath, fileMd5, message, taskObserver);
		}
		else
		{
			// 转发模式无需上传，直接设置发送状态（仅当有本地消息时）
			if (message != null)
			{
				// Marks the saved message with secondary send status 3, as there is no upload to
				// wait for.
				message.setSendStatusSecondary(3);
				// 转发消息标识
				message.setForwardOutgoing(true);
			}

			// 模拟上传成功后的过程
			taskObserver.update(null, null);
		}
	}

	/**
	 * Dialog OK button: runs the full check, hash, rename and send sequence.
	 */
	private void onConfirm(DialogInterface dialog, int which)
	{
		prepareAndSend();
	}

	/**
	 * Dialog cancel button: the dialog is not cancelable, so this and onConfirm are its only
	 * exits, and cancelling removes the recording.
	 */
	private void onCancel(DialogInterface dialog, int which)
	{
		// 用户取消了发送，将删掉前面生成的视频文件
		FileCleaner.delete(filePath);
	}

	/**
	 * 上传（或转发）完成后，发送短视频消息.
	 *
	 * @param fileName    本地文件名
	 * @param fileMd5     文件的md5码
	 * @param fileSize    文件大小
	 * @param chatType    聊天类型
	 * @param context     UI上下文
	 * @param toUid       好友或群聊uid
	 * @param fingerPrint 消息指纹码
	 * @param observer    回调
	 * @param toName      好友或群聊昵称（仅聊天类型为1时使用）
	 * @param o           被观察者
	 * @param arg         回调参数
	 */
	private static void forwardToChat(String fileName, String fileMd5, long fileSize, int chatType, Context context, String toUid, String fingerPrint, Observer observer, String toName, Observable o,
									  Object arg)
	{
		// context must be an Activity here because it is cast for each sendVideo call; the
		// fingerprint matches the one used when the message was saved.
		FileMeta fileMeta = new FileMeta(fileName, fileMd5, fileSize, null);
		// 发消息
		if (chatType == 0)
			ChatMessageSender.sendVideo((Activity) context, chatType, toUid, null, fileMeta, fingerPrint, observer);
		else if (1 == chatType)
			ChatMessageSender.sendVideo((Activity) context, chatType, toUid, toName, fileMeta, fingerPrint, observer);
		else if (2 == chatType)
			ChatMessageSender.sendVideo((Activity) context, chatType, toUid, null, fileMeta, fingerPrint, observer);
	}

	/**
	 * 用md5码将短视频文件重命名（状态：发送前）.
	 *
	 * @param shortVideoFile 录制的短视频文件
	 * @param videoMd5       视频文件的md5码
	 * @param duration       短视频文件播放长度（单位：毫秒）
	 * @return 重命名后的文件
	 */
	public static File renameTempFile(File shortVideoFile, String videoMd5, long duration)
	{
		// Returns null when the md5 is null, building the file name throws or the rename fails.
		File result = null;
		if (videoMd5 != null)
		{
			try
			{
				// If building the name throws, the outer catch returns null and no file is
				// touched.
				String renamedFileName = ShortVideoFiles.buildFileName(duration, videoMd5);
				try
				{
					// The target stays in the same directory as the recording, so only the name
					// changes.
					result = new File(shortVideoFile.getParent() + "/" + renamedFileName);
					// A rename that returns false is handled like one that throws.
					if (!shortVideoFile.renameTo(result))
						throw new IOException("renameTo returned false");
					return result;
				}
				catch (Exception e)
				{
					Log.e(logTag, "【SendShortVideo】将临时文件" + shortVideoFile + "重命名失败了，上传将不能继续！", e);
				}
			}
			catch (Exception e)
			{
				// Reached only when buildFileName fails, since the inner block catches its own
				// errors; result is still null here.
				Log.e(logTag, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，" + e.getMessage() + "，上传将不能继续！", e);
				return result;
			}

			// 重命名失败时清理文件
			try
			{
				// This is reached only when the inner rename step failed. Both the target and the
				// original recording are deleted, and null is returned.
				result.delete();
				// Deleting the recording too means a failed rename leaves nothing for a retry.
				shortVideoFile.delete();
			}
			catch (Exception e)
			{
			}
			return null;
		}

		// Reached only when videoMd5 is null, so this returns null.
		return result;
	}

	/**
	 * 要发送的文件存在性校验。
	 *
	 * @return true表示，要发送的短视频文件存在且大小合法
	 */
	public boolean checkFile()
	{
		// Stays false unless every check below passes; each failing branch tells the user why.
		boolean result = false;

		try
		{
			// 要发送的文件
			File sendFile = new File(filePath);
			if (filePath == null || !sendFile.exists())
			{
				Log.w(logTag, "【SendShortVideo】要发送的短视频文件" + filePath + "不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
			}
			else if (sendFile.isDirectory())
			{
				Log.w(logTag, "【SendShortVideo】要发送的" + filePath + "不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
			}
			// 检查一下文件大小是否合法
			else if (sendFile.length() > ShortVideoConfig.MAX_FILE_SIZE || sendFile.length() <= 0)
			{
				// Both an empty file and one larger than MAX_FILE_SIZE land here and get this
				// alert.
				Log.w(logTag, "【SendShortVideo】要发送的短视频文件" + filePath + "大小非法，(MAX=" + ShortVideoConfig.MAX_FILE_SIZE + "字节)，本地发送没有继续！");
				WidgetUtils.showAlert(context, "文件超限提示", "文件过大，当前允许最大发送" + StringUtils.formatSize(ShortVideoConfig.MAX_FILE_SIZE, 0) + "的短视频，本次发送已取消！");
			}
			// 检查一下文件播放时长是否合法（至少1秒）
			else if (duration / 1000 < 1)
			{
				// Integer division drops the remainder: 999 ms gives 0 and is rejected, 1000 ms
				// gives 1 and passes.
				Log.w(logTag, "【SendShortVideo】要发送的短视频文件" + filePath + "时长太短duration=" + duration + "毫秒(MIN=1秒)，本地发送没有继续！");
				WidgetUtils.showToast(context, "视频时间太短，发送已被取消！", WidgetUtils.ToastType.INFO);
			}
			else
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			// Any exception during the checks is reported as a failed send and checkFile returns
			// false.
			Log.e(logTag, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "短视频文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
		}

		return result;
	}

	/**
	 * 发送短视频（按需先显示确认对话框）.
	 */
	public void send()
	{
		// These checks only decide whether a dialog can be shown; the full validation runs later
		// in checkFile().
		if (filePath != null)
		{
			File sendFile = new File(filePath);
			if (sendFile.exists() && !sendFile.isDirectory())
			{
				// Formats the size with two decimals for the dialog text.
				String text = StringUtils.formatSize(sendFile.length(), 2);
				// When recording hit the limit, the message also states the maximum duration in
				// seconds, which is MAX_DURATION_MS divided by 1000.
				String strSizeInfo = limitReached
						?
						"当前录制已达最大允许的" + ShortVideoConfig.MAX_DURATION_MS / 1000 + "秒时长（视频文件大小为：" + text
								+ "），是否发送该短视频消息？"
						: "视频文件大小为：" + text + "，是否发送该短视频消息？";

				// With showConfirm false the file is sent without asking, and a cancel that would
				// delete it cannot happen.
				if (this.showConfirm)
				{
					// setCancelable(false) stops back-press and outside taps, so the user must
					// pick OK or cancel.
					new AlertDialog.Builder(this.context)
							.setTitle(
									this.context.getResources()
											.getString(R.string.short_video_recording_complete_alert_title)
							)
							.setMessage(strSizeInfo)
							.setPositiveButton(
									this.context.getResources()
											.getString(R.string.general_ok),
									this::onConfirm
							)
							.setNegativeButton(
									this.context.getResources().getString(R.string.general_cancel),
									this::onCancel
							)
							.setCancelable(false).show();
				}
				else
				{
					// Skips the dialog, so the recording is kept even if a later check fails.
					this.prepareAndSend();
				}
			}
			else
			{
				// Covers a missing path or a directory; nothing is deleted here.
				WidgetUtils.showAlert(context, "友情提示", "要发送的短视频不存在，请稍后再试！");
			}
		}
		else
		{
			// Reached when the sender was built with a null path.
			WidgetUtils.showAlert(context, "友情提示", "无效的参数，短视频发送没有继续！");
		}
	}

}
