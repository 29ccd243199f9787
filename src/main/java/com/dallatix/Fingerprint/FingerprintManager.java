package com.dallatix.Fingerprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.BRMicro.NETLH_E;
import com.BRMicro.PARA_TABLE;
import com.BRMicro.SerialPort;

import java.util.Arrays;

/**
 * Wraps NETLH_E. The private methods pass calls straight through, and the public methods combine
 * them. Most device calls report twice: a return of 1 for transport success, and a device status
 * in _ErrFlag[0] where CMD_RT_OK (0) means OK. The public methods require both. Only index 0 of
 * the size-10 out-arrays is ever read.
 */
public class FingerprintManager {

	private NETLH_E netlh_E;
	private SerialPort mSerialport;

	public FingerprintManager() {
		netlh_E = new NETLH_E();
		mSerialport = new SerialPort();
	}

	/*************************************************************************
	 **
	 ** 功能描述: 获取库的路径
	 **
	 ** 参数说明: path -- [in] 释放Demon的路径,请使用绝对路径
	 **
	 ** 返回值 : 1 -- 成功
	 **           <= 0 -- 失败
	 **
	 *************************************************************************/
	private int CmdDeviceInitGetPath(byte[] path) {
		return netlh_E.CmdDeviceInitGetPath(path);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 得到错误码的解释信息
	 **
	 ** 参数说明: ErrCode -- [in] 错误代码
	 **
	 ** 返回值: 错误码对应的字符串地址
	 **
	 *************************************************************************/
	private int CmdDeviceGetChmod(int ErrCode) {
		return netlh_E.CmdDeviceGetChmod(ErrCode);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 得到错误码的解释信息
	 **
	 ** 参数说明: _ErrMsg -- [out] 错误码返回的错误信息 ErrCode -- [in] 错误代码
	 **
	 ** 返回值: 0--成功; otherwise は错误代码
	 **
	 *************************************************************************/
	private int CmdDeviceGetChmod(String path) {
		return netlh_E.CmdDeviceGetChmod(path);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 获取当前系统可用的串口
	 **
	 ** 参数说明: [out]COMList 当前系统可用的串口列表
	 **
	 ** 返回值: > 0 -- 成功, 返回可用串口个数
	 ** <= 0 -- 失败
	 **
	 *************************************************************************/
	private int GetComList(char[] ComList) {
		return netlh_E.GetComList(ComList);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 把Ascii字串转换为Hex字串
	 **
	 ** 参数说明: [in]_pInData 需要转换的ASCII
	 ** [in]_nInLength 需要转换的ASCII串的长度
	 ** [out]_pOutData 存放转换后的ASCII
	 ** [in/out]_nOutLength 存放转换后的ASCII串的长度
	 **
	 ** 返回值: 0 -- 成功, otherwiseは错误代码
	 **
	 *************************************************************************/
	private int AsciiToHex(char[] _pInData, int _nInLength, char[] _pOutData,
			int[] _nOutLength) {
		return netlh_E.AsciiToHex(_pInData, _nInLength, _pOutData, _nOutLength);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 取得当前程序驱动器路径
	 **
	 ** 参数说明: 参数说明: 参数说明: _pCurrentPath[out] 当前的路径
	 ** _pLenth[in/out] 当前路径的长度
	 **
	 ** 返回值: TRUE -- 成功 FALSE -- 失败
	 **
	 *************************************************************************/
	private int GetCurrentDirectoryPath(char[] _pCurrentPath, int _pLenth) {
		return netlh_E.GetCurrentDirectoryPath(_pCurrentPath, _pLenth);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 取得当前程序路径
	 **
	 ** 参数说明: _pCurrentPath[out] 当前的路径
	 ** _pLenth[in/out] 当前路径的长度
	 **
	 ** 返回值: TRUE -- 成功 FALSE -- 失败
	 **
	 *************************************************************************/
	private int GetAppDirectoryPath(char[] _pCurrentPath, int _pLenth) {
		return netlh_E.GetAppDirectoryPath(_pCurrentPath, _pLenth);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 设置程序路径
	 **
	 ** 参数说明: PathName[in] 当前的路径
	 ** [in/out] 当前路径的长度
	 **
	 ** 返回值: ：TRUE -- 成功 FALSE -- 失败
	 **
	 *************************************************************************/
	private int SetAppDirectoryPath(char[] _pCurrentPath, int _pLenth) {
		return netlh_E.SetAppDirectoryPath(_pCurrentPath, _pLenth);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 配置USB模块的参数
	 **
	 ** 参数说明: DeviceAdd[in] 指纹仪软件工作地址(2Bytes) Password[in] 指纹仪软件工作密码(4Bytes)
	 **
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int ConfigCommParameterUDisk(int _DeviceAdd, int _Password) {
		return netlh_E.ConfigCommParameterUDisk(_DeviceAdd, _Password);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 配置Com模块的参数
	 **
	 ** 参数说明: _COM[in]要初始化的串口号 BaudRate[in]波特率 DataBit[in]数据位 StopBit[in]停止位 CheckMode[in]校验方式 DeviceAdd[in]通信地址(4 Bytes) Password[in]通信密码(4Bytes)
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 ** 如果 Comm输入为CommUDisk时，_COM 通信口名串口号
	 1…8:1…8号串口
	 9：CommUDisk
	 10: 选择最后一次配置串口
	 *************************************************************************/
	private int ConfigCommParameterCom(String _COM, int _BaudRate, int _DataBit,
			int _StopBit, int _CheckMode, int _DeviceAdd, int _Password) {
		return netlh_E.ConfigCommParameterCom(_COM, _BaudRate, _DataBit,
				_StopBit, _CheckMode, _DeviceAdd, _Password);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 设备复位
	 **
	 ** 参数说明: [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdDeviceReset(int[] _ErrFlag) {
		return netlh_E.CmdDeviceReset(_ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 检测手指是否按放在传感器上
	 **
	 ** 参数说明: [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdDetectFinger(int[] _ErrFlag) {
		return netlh_E.CmdDetectFinger(_ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 从指纹传感器获取原始图像信息，直接存在内存里
	 **
	 ** 参数说明: [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 ** 提示 : 如果采集成功，可以继续调用CmdUpLoadRawImage()上传
	 **
	 *************************************************************************/
	private int CmdGetRawImage(int[] _ErrFlag) {
		return netlh_E.CmdGetRawImage(_ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 从指纹传感器获取修正图像(缺省为256*288)，如果采集成功，可以继续调用CmdUpLoadRedressImage()上传
	 **
	 ** 参数说明: DetectDn；后的手指离开标志，True -- 进行DetectFinger()，检测后的手指离开功能 False -- 不会进行DetectFinger()，检测后的手指离开功能
	 ** [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 ** 注意：修改图像大小时，需要重新Configure Comm parameter
	 **
	 *************************************************************************/
	private int CmdGetRedressImage(int _DetectDn, int[] _ErrFlag) {
		return netlh_E.CmdGetRedressImage(_DetectDn, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 上传图像信息到上位机
	 **
	 ** 参数说明: [out]_ImageBuf；BMP文件格式存放图像数据
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 ** 注意: ImageBuffは由用户开辟，size为图像大小+1078
	 **
	 *************************************************************************/
	private int CmdUpLoadRawImage(byte[] _ImageBuf) {
		return netlh_E.CmdUpLoadRawImage(_ImageBuf);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 上传修复后的图像信息到上位机（图像大小跟随传感器变化而变化）
	 **
	 ** 参数说明: [out]_ImageBuf；上传的图像Buffer
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 ** 注意: ImageBuffは由用户开辟，size为图像大小 + 1078
	 **
	 *************************************************************************/
	private int CmdUpLoadRedressImage(byte[] _ImageBuf) {
		return netlh_E.CmdUpLoadRedressImage(_ImageBuf);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 从备份库中更新程序
	 **
	 ** 参数说明: ImagePath[in] 指定文键
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdDownLoadImage(byte[] _ImagePath) {
		return netlh_E.CmdDownLoadImage(_ImagePath);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 根据原始图像生成指纹特征值文件，如果生成不成功，可以重新调用CmdDetectFinger()和CmdGetImage()，但不允许多次重新调用CmdGetImage().
	 **
	 ** 参数说明: [in]iBuffer；CharBufferID CHAR_BUFFER_A 或者 CHAR_BUFFER_B [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdGenChar(int iBuffer, int[] _ErrFlag) {
		return netlh_E.CmdGenChar(iBuffer, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 精确比对CHAR_BUFFER_A与CHAR_BUFFER_B中的指纹特征文件
	 **
	 ** 参数说明: [out]_RetScore ；如果是1：N比，则是比较分数；如果_ErrWarn=0,则是匹配度0-100;  如果是10:N比，则是比较结果，0=比对成功(分数大于安全等级)，在精确比对的时候，如果安全等级不是零，则建议比对分数大于60，分数低，是两枚指纹是一指。 [out]_ErrFlag 参数说明; 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 ** 提示 ： 在精确比对的时候，如果安全等级不是零，则建议比对分数大于60，分数低，是两枚指纹是一指
	 **
	 *************************************************************************/
	private int CmdMatchChar(int[] _RetScore, int[] _ErrFlag) {
		return netlh_E.CmdMatchChar(_RetScore, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 储存模板，将特征文件put into the 指定PageID（指纹库模板号）of Flash database中
	 **
	 ** 参数说明: m_Addr(PageID)=指纹库模板号，指定的flash位置,有效范围[0 ... FINGERPRINT_PAGENUM-1],超出此范围会返回ERR_MB_ADDRESS
	 ** [out]_RetMbIndex=指纹库中每个指纹模板的有效标志,0-未使用,1-被占用，使用NoteBook 大小为:256 Bytes [out]_RetScore; 如果是1：N比，则是比较分数；如果_ErrWarn=0,则是匹配度0-100;
	 ** 如果是10:N比，则是比较结果，0=比对成功(分数大于安全等级)，在精确比对的时候，如果安全等级不是零，则建议比对分数大于60，分数低，是多枚指纹是一指。
	 ** 如果_ErrFlag。=0，则是匹配度0-100; [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdStoreChar(int m_Addr, int[] _RetMbIndex, int[] _RetScore,
			int[] _ErrFlag) {
		return netlh_E.CmdStoreChar(m_Addr, _RetMbIndex, _RetScore, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 合并CHARBUFFER_A CHARBUFFER_B中的特征
	 **
	 ** 参数说明: [out]_RetScore；合并结果得分 [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdMergeChar(int[] _RetScore, int[] _ErrFlag) {
		return netlh_E.CmdMergeChar(_RetScore, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 直接将指纹特征模板存入flash数据库
	 **
	 ** 参数说明: m_Addr[in] 该指纹存放的位置,指定的flash位置,有效范围[0 ... FINGERPRINT_PAGENUM-1],超出此范围会返回ERR_MB_ADDRESS FingerChar[in] 指纹特征模板 [out]_ErrFlag。 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdStoreCharDirect_eAlg(int m_Addr, byte[] _FingerChar,
			int[] _ErrFlag) {
		return netlh_E.CmdStoreCharDirect_eAlg(m_Addr, _FingerChar, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 直接将指纹特征模板存入flash数据库
	 **
	 ** 参数说明: m_Addr[in] 该指纹存放的位置,指定的flash位置,有效范围[0 ... FINGERPRINT_PAGENUM-1],超出此范围会返回ERR_MB_ADDRESS
	 ** FingerChar[in] 指纹特征模板 [out]_ErrFlag 。 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1-- 成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdStoreCharDirect_xAlg(int m_Addr, byte[] _FingerChar,
			int[] _ErrFlag) {
		return netlh_E.CmdStoreCharDirect_xAlg(m_Addr, _FingerChar, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 从flash数据库中读一个指纹特征
	 **
	 ** 参数说明: m_Addr[in] 该指纹存放的位置,指定的flash位置,有效范围[0 ... FINGERPRINT_PAGENUM-1],超出此范围会返回ERR_MB_ADDRESS [out]_FingerChar 指纹特征 [out]_ErrFlag 返回错误码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdReadCharDirect_eAlg(int m_Addr, byte[] _FingerChar,
			int[] _ErrFlag) {
		return netlh_E.CmdReadCharDirect_eAlg(m_Addr, _FingerChar, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 从flash数据库中读一个指纹特征
	 **
	 ** 参数说明: m_Addr[in] 该指纹存放的位置,指定的flash位置,有效范围[0 ... FINGERPRINT_PAGENUM-1],超出此范围会返回ERR_MB_ADDRESS [out]_FingerChar 指纹特征 [out]ErrFlag 返回错误码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 ** 注意: 新算法在调用时需判断前2 Bytes 标志 ，可判算法类型
	 **
	 *************************************************************************/
	private int CmdReadCharDirect_xAlg(int m_Addr, byte[] _FingerChar,
			int[] _ErrFlag) {
		return netlh_E.CmdReadCharDirect_xAlg(m_Addr, _FingerChar, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 搜索整个或部分模板，根据图像缓冲区CRT_Buff中的特征文件搜索整个或部分指纹库，如果搜索到，则返回页码(指纹库模板号)
	 **
	 ** 参数说明: iBuffer=指纹文件所在的Buffer，=1，则以CHAR_BUFFER_A中的文件进行搜索，=2，则以CHAR_BUFFER_B中的文件进行搜索 [out]_RetMbIndex;搜索到的指纹库模板号，范围:0--Max-Flash，如果等于0xffff，则没搜索到
	 ** [out]_RetScore; 搜索结果得分,对于不同算法,搜索结果含义不同 如果_ErrFlag=0，则是匹配度0-100;
	 ** [out]_ErrFlag 参数说明; 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdSearchChar(int iBuffer, int[] _RetMbIndex, int[] _RetScore,
			int[] _ErrFlag) {
		return netlh_E.CmdSearchChar(iBuffer, _RetMbIndex, _RetScore, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 读取CRT_Buff中的特征文件。
	 **
	 ** 参数说明: iBuffer=读取出文件所在的Buffer，=1，则提取CHAR_BUFFER_A中的文件，=2，则提取CHAR_BUFFER_B中的文件 [out]CharBuf=特征文件缓冲区
	 ** [out]ErrFlag 参数说明; 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdGetChar_eAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) {
		return netlh_E.CmdGetChar_eAlg(iBuffer, CharBuf, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 读取CRT_Buff中的特征文件。
	 **
	 ** 参数说明: iBuffer=读取出文件所在的Buffer，=1，则提取CHAR_BUFFER_A中的文件，=2，则提取CHAR_BUFFER_B中的文件 [out]CharBuf=特征文件缓冲区， [out]ErrFlag 参数说明; 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 ** 提示: 需判断前2 Bytes 标志 ，可判算法类型
	 **
	 *************************************************************************/
	private int CmdGetChar_xAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) {
		return netlh_E.CmdGetChar_xAlg(iBuffer, CharBuf, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 写特征文件到CRT_Buff中。
	 **
	 ** 参数说明: iBuffer=写入文件到Buffer，=1，则写入CHAR_BUFFER_A，=2，则写入CHAR_BUFFER_B [in]CharBuf=特征文件缓冲区 [out]ErrFlag 参数说明; 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdPutChar_eAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) {
		return netlh_E.CmdPutChar_eAlg(iBuffer, CharBuf, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 写特征文件到CRT_Buff中。
	 **
	 ** 参数说明: iBuffer=写入文件到Buffer，=1，则写入CHAR_BUFFER_A，=2，则写入CHAR_BUFFER_B [in]CharBuf=特征文件缓冲区 [out]ErrFlag； 返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 ** 注意: 需判断前2 Bytes 标志 ，可判算法类型
	 **
	 *************************************************************************/
	private int CmdPutChar_xAlg(int iBuffer, byte[] CharBuf, int[] _ErrFlag) {
		return netlh_E.CmdPutChar_xAlg(iBuffer, CharBuf, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 读取MBIndex
	 **
	 ** 参数说明: [out]gMBIndex = 读取库中模板的标志 [in]gMBIndexStart = 读取的模板开始标识 [in]gMBIndexNum = 读取的模板个数,注意不能超过_FINGERPRINT_PAGENUM [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1-- 成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdGetMBIndex(byte[] gMBIndex, int gMBIndexStart,
			int gMBIndexNum, int[] _ErrFlag) {
		return netlh_E.CmdGetMBIndex(gMBIndex, gMBIndexStart, gMBIndexNum,
				_ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 清空指纹库。
	 **
	 ** 参数说明: [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdEmptyChar(int[] _ErrFlag) {
		return netlh_E.CmdEmptyChar(_ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 删除指定页码（指纹库模板号）的指纹库模板。
	 **
	 ** 参数说明: m_Addr=指纹库模板号，有效范围[0 ... FINGERPRINT_PAGENUM-1],超出此范围会返回ERR_MB_ADDRESS [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdDelChar(int m_Addr, int[] _ErrFlag) {
		return netlh_E.CmdDelChar(m_Addr, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 以指定模板与buffer中的指纹特征文件比对，scor为比对结果的指纹得分，如果安全等级_SecurLevel设有限制，则判断分数是否大于安全等级
	 **
	 ** 参数说明: iBuffer=读取出文件所在的Buffer，=1，则提取CHAR_BUFFER_A中的文件，=2，则提取CHAR_BUFFER_B中的文件 m_Addr=指纹库模板号 [out]_RetScor：比较结果的指纹得分，0=比对成功(分数大于安全等级) [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值: 1--成功 otherwiseは失败
	 **
	 ** 提示: m_Addr（PageID）=指纹库模板号,有效范围[0 ... FINGERPRINT_PAGENUM-1],超出此范围会返回ERR_MB_ADDRESS
	 ** 提示: scor:如果比对的时候，返回错误码为 ERR_MB_SCOR(-5)，则这个时候返回的scor才是比对出来的。
	 **
	 *************************************************************************/
	private int CmdVerifyChar(int iBuffer, int m_Addr, int[] _RetScor,
			int[] _ErrFlag) {
		return netlh_E.CmdVerifyChar(iBuffer, m_Addr, _RetScor, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 读取指纹仪设备上的记事本功能,存放用户数据
	 **
	 ** 参数说明: PageID = 记事本页码，范围 0~15 [out]_NoteText = 读取到的数据，大小为 256 Bytes [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 // 执行命令成功. else // 执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdReadNoteBook(int _PageID, byte[] _NoteText, int[] _ErrFlag) {
		return netlh_E.CmdReadNoteBook(_PageID, _NoteText, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 把数据写入指纹仪设备上的记事本功能
	 **
	 ** 参数说明: PageID = 记事本页码，范围 0~15 [in]_NoteText = 写入的数据，大小为 256 Bytes [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 // 执行命令成功. else // 执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdWriteNoteBook(int _PageID, byte[] _NoteText, int[] _ErrFlag) {
		return netlh_E.CmdWriteNoteBook(_PageID, _NoteText, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 读取指纹仪设备上的有效的指纹数量和版本号
	 **
	 ** 参数说明: [out]_ParaTable = 指纹仪的参数表 [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdReadParaTable(PARA_TABLE _ParaTable, int[] _ErrFlag) {
		return netlh_E.CmdReadParaTable(_ParaTable, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 设置指纹仪的传输波特率（不会保存到固化中）
	 **
	 ** 参数说明: BaudRate=要设置的波特率，57600，115200或230400，[out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdSetBaudRate(int _BaudRate, int[] _ErrFlag) {
		return netlh_E.CmdSetBaudRate(_BaudRate, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 设置指纹仪的安全等级
	 **
	 ** 参数说明: SecurLevel = 安全等级（1～20） [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdSetSecurLevel(int _SecurLevel, int[] _ErrFlag) {
		return netlh_E.CmdSetSecurLevel(_SecurLevel, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 设定传感器的内部参数(针对usb接口设备)
	 **
	 ** 参数说明: ExposeTimer=sensor曝光时间 DetectSensitive=sensor放行阀值 [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdSetCmosPara(int _ExposeTimer, int DetectSensitive,
			int[] _ErrFlag) {
		return netlh_E.CmdSetCmosPara(_ExposeTimer, DetectSensitive, _ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 从传感器上获取原图信息存放到内存（不做任何处理）
	 **
	 ** 参数说明: ImageBuff= 上传的图像 Buffer
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdGetRawImageBuf(byte[] _ImageBuf) {
		return netlh_E.CmdGetRawImageBuf(_ImageBuf);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 擦出APP固件，在执行这一步后，将无法使用Demon命令。恢复使用内置命令。
	 **
	 ** 参数说明: [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdEraseProgram(int[] _ErrFlag) {
		return netlh_E.CmdEraseProgram(_ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 恢复出厂设置
	 **
	 ** 参数说明: [out]_ErrFlag；返回错误代码 ERR_RT_OK = 0 //执行命令成功. else //执行命令失败. 详见联合错误代码
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdResumeFactory(int[] _ErrFlag) {
		return netlh_E.CmdResumeFactory(_ErrFlag);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 关闭已经存在的连接
	 **
	 ** 返回值: None
	 **
	 *************************************************************************/
	private void CommClose() {
		netlh_E.CommClose();
	}

	/*************************************************************************
	 **
	 ** 功能描述: 获得上次执行方法的错误码
	 **
	 ** 返回值: 上一次执行的错误代码值
	 **
	 *************************************************************************/
	private int GetLastCommErr() {
		return netlh_E.GetLastCommErr();
	}

	/*************************************************************************
	 **
	 ** 功能描述: 获得上次执行方法的系统错误码
	 **
	 ** 返回值: 上一次执行的系统错误代码值
	 **
	 *************************************************************************/
	private int GetLastCommSystemErr() {
		return netlh_E.GetLastCommSystemErr();
	}

	/*************************************************************************
	 **
	 ** 功能描述: 设置超时时间
	 **
	 ** 参数说明:_TimeOutValue
	 **
	 ** 返回值: 无
	 **
	 *************************************************************************/
	private void SetTimeOutValue(int _TimeOutValue) {
		netlh_E.SetTimeOutValue(_TimeOutValue);
	}

	/*************************************************************************
	 **
	 ** 功能描述: 获取超时时间设置值
	 **
	 ** 返回值: 当前超时时间设置值
	 **
	 *************************************************************************/
	private int GetTimeOutValue() {
		return netlh_E.GetTimeOutValue();
	}

	/*************************************************************************
	 **
	 ** 功能描述:上传修正图像(256*360)
	 **
	 ** 参数说明: [out]ImageBuff = 上传图像信息
	 **
	 ** 返回值 : 1--成功 otherwiseは失败
	 **
	 *************************************************************************/
	private int CmdUpLoadRedressImage256x360(byte[] _ImageBuf) {
		return netlh_E.CmdUpLoadRedressImage256x360(_ImageBuf);
	}

	private int CmdSetPsw(int _NewPsw, int[] _ErrFlag) {
		return netlh_E.CmdSetPsw(_NewPsw, _ErrFlag);
	}

	private int CmdSetDeviceAddress(int _NewAddress, int[] _ErrFlag) {
		return netlh_E.CmdSetDeviceAddress(_NewAddress, _ErrFlag);
	}

	private int CmdGetRandom(int[] _Random, int[] _ErrFlag) {
		return netlh_E.CmdGetRandom(_Random, _ErrFlag);
	}

	private int CmdSendDemon(byte[] data, int[] ErrFlag) {
		return netlh_E.CmdSendDemon(data, ErrFlag);
	}

	/**
	 * 串口路径
	 */
	private String ComPath = "/dev/ttyMT1";

	/**
	 * 波特率
	 */
	private int BaudRate = 115200;

	/**
	 * 打开指纹模块
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean Open() {
		// poweron
		mSerialport.psam_poweron();
		// 切换到指纹通道
		mSerialport.switch2Channel(12);
		// 延时
		try {
			// The port is configured only after this 500 ms pause that follows power-on and the
			// channel switch. An interrupt cuts the pause short, but Open still continues.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 配置模块参数
		int ret = ConfigCommParameterCom(ComPath, BaudRate, 8, 2, 0, -1, -1);

		// 获取指纹模块参数
		new Thread() {
			public void run() {
				PARA_TABLE ptab = new PARA_TABLE();
				int[] _ErrFlag = new int[10];
				CmdReadParaTable(ptab, _ErrFlag);
			}
		}.start();

		// Success depends only on the configuration call returning 1. The parameter-table read
		// started above runs on its own thread, and its result is discarded. It may still be using
		// the device when Open returns.
		return ret == 1;
	}

	/**
	 * 关闭指纹模块
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean Close() {

		// 关闭指纹模块连接
		CommClose();
		// 关闭指纹设备电源
		mSerialport.psam_poweroff();

		// Always returns true. The connection is closed before power is cut, and neither step's
		// outcome is checked.
		return true;

	}

	/**
	 * 检测手指是否按放在传感器上
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean DetectFinger() {
		int[] _ErrFlag = new int[10];
		int ret = CmdDetectFinger(_ErrFlag);
		// A finger counts as present only when the call returns 1 and the device status is 0.
		if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) {
			return true;
		} else {
			return false;
		}
	}

	/**指纹图像路径*/
	private final String mFingerImagePath = "/mnt/sdcard/Finger.bmp";

	/**
	 * 获取指纹图片
	 * 
	 * @return 指纹图片的Bitmap，失败返回null
	 */
	public Bitmap GetFingerprintImage() {
		int[] _ErrFlag = new int[10];
		// Passing 0 leaves out the finger-leave check described for _DetectDn.
		int retGet = CmdGetRedressImage(0, _ErrFlag);
		// A transport failure ends here with null. A nonzero device status skips the second
		// capture and ends with null below.
		if (retGet != 1) {
			return null;
		}

		// After a clean first capture, the code waits one second and captures again, overwriting
		// retGet and _ErrFlag. Only a clean capture is uploaded.
		if (_ErrFlag[0] == CMD_RT_OK) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retGet = CmdGetRedressImage(0, _ErrFlag);
		}
		if (retGet != 1 || _ErrFlag[0] != CMD_RT_OK) {
			return null;
		}

		// No buffer is passed. The Bitmap comes from the file at mFingerImagePath, so the result
		// is whatever that file holds once the upload reports 1.
		int retUpLoad = CmdUpLoadRedressImage(null);
		if (retUpLoad == 1) {
			// decodeFile returns null for a missing or undecodable file, so a null here covers
			// both cases.
			return BitmapFactory.decodeFile(mFingerImagePath, null);
		}
		return null;
	}

	/**
	 * 注册指纹
	 * 
	 * @param chara_1
	 *            指纹特征1
	 * @param chara_1_more
	 *            指纹特征2
	 * @param min_score
	 *            允许最小得分
	 * @return -1-两次特征比对得分低于最小得分 -2-指纹存储失败 其他-存储的指纹模块地址
	 */
	public int RegisterFingerprint(byte[] chara_1, byte[] chara_1_more,
			int min_score) {
		// The target address is computed before the match, so a rejected pair still costs a full
		// index scan. The address is one past the highest occupied slot, so freed slots below it
		// are never reused here. After a failed index read it is -1, which the store refuses.
		nextAddress = GetFreeAddress();

		int ret = 0;
		int[] _ErrFlag = new int[10];
		int[] _RetMbIndex = new int[10];
		int[] _RetScore = new int[10];

		// MatchFingerprint returns 0 on any failure. With a min_score of 0 or less, a failed
		// comparison still passes this check. The call leaves chara_1 in buffer A and chara_1_more
		// in buffer B.
		int score = MatchFingerprint(chara_1, chara_1_more);

		if (score < min_score) {
			return -1;
		}

		// Nothing else touches the character buffers between the match above and this store into
		// nextAddress.
		ret = CmdStoreChar(nextAddress, _RetMbIndex, _RetScore, _ErrFlag);

		if ((1 == ret) && (_ErrFlag[0] == CMD_RT_OK)) {
			// A valid address can be 0, so success is any value of 0 or more. Only -1 and -2 mean
			// failure.
			return nextAddress;
		} else {
			Log.e("ret:", ret + ":" + _ErrFlag[0]);
			return -2;
		}
	}

	/**
	 * 获取一个空闲的指纹存储地址
	 * 
	 * @return 最后一个已占用地址的下一个地址，0表示指纹库为空，-1表示读取失败
	 */
	public int GetFreeAddress() {
		// Example: with slots 0, 1 and 5 occupied, the result is 6. An empty library gives 0,
		// which is also the first address to use.
		int freeaddress = 0;
		int[] _ErrFlag = new int[10];
		boolean[] fingerFlag = new boolean[1000];
		Arrays.fill(fingerFlag, false);
		// Larger than the 250 flags each read asks for. Only the first 250 bytes are inspected.
		byte[] gMBIndex = new byte[849];
		// 每次读取250个模板的占用标志
		for (int i = 0; i < fingerFlag.length; i += 250) {
			// Cleared before each read so flags left over from the previous chunk are never
			// counted.
			Arrays.fill(gMBIndex, (byte) 0);
			int ret = CmdGetMBIndex(gMBIndex, i, 250, _ErrFlag);
			// A failed read ends the scan with -1, which is no valid address, so a store there
			// fails instead of overwriting a slot that the read could not see.
			if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) {
				for (int y = 0; y < 250; y++) {
					if (gMBIndex[y] != 0) {
						int index = i+y;
						fingerFlag[index] = true;
						// Slots are visited in ascending order, so the final value is one past the
						// highest occupied slot, not the first gap.
						freeaddress = index + 1;
					}
				}
			} else {
				return -1;
			}
		}
		return freeaddress;
	}

	/**
	 * 指纹比对
	 * 
	 * @param chara_1
	 *            指纹特征1
	 * @param chara_2
	 *            指纹特征2
	 * @return 返回比对得分
	 */
	public int MatchFingerprint(byte[] chara_1, byte[] chara_2) {
		int[] _ErrFlag = new int[10];
		int[] _RetScore = new int[10];

		// The && skips the second load when the first fails, leaving buffer B as it was. On
		// success, both buffers are overwritten, and any features generated there earlier are lost.
		if (PutChara(CHAR_BUFFER_A, chara_1) && PutChara(CHAR_BUFFER_B, chara_2)) {
			int ret = CmdMatchChar(_RetScore, _ErrFlag);
			if ((1 == ret) && (_ErrFlag[0] == CMD_RT_OK)) {
				Log.e("比对分：", "" + _RetScore[0]);
				return _RetScore[0];
			}
		}
		// A load or match failure returns 0, the same as a genuine score of zero. Callers cannot
		// tell the two apart.
		return 0;
	}
	

    private final int IMAGE_SIZE = 73728;

    /**
     * 存储器 A
     */
    public static final int CHAR_BUFFER_A = 0x01;

    /**
     * 存储器 B
     */
    public static final int CHAR_BUFFER_B = 0x02;


	/**
	 * 搜索指纹
	 * 
	 * @param chara
	 *            指纹特征
	 * @return 返回已存指纹的地址，负值为未搜索到指纹或其他错误
	 */
	public int SearchFingerprint(byte[] chara) {
		// Returns -1 when the index scan finds no occupied slot, before any buffer is touched.
		// Every search therefore costs four index reads first.
		if (GetFreeAddress() == 0) {
			return -1;
		}

		int[] _ErrFlag = new int[10];

		// Overwrites buffer A.
		if (!PutChara(CHAR_BUFFER_A, chara)) {
			return -2;
		}

		int[] _RetMbIndex = new int[10];
		int[] _RetScore = new int[10];
		int retSearch = CmdSearchChar(CHAR_BUFFER_A, _RetMbIndex, _RetScore,
				_ErrFlag);
		// On success, the device index is returned as read, without checks. -2 and -5 cover a
		// failed load and a failed search.
		if (1 == retSearch && (_ErrFlag[0] == CMD_RT_OK)) {
			return _RetMbIndex[0];
		}

		return -5;
	}

	/**
	 * 生成指纹特征
	 * <p>
	 * 该方法包含从判断手指是否放在传感器上到提取指纹特征的整个过程
	 * 
	 * @param bufferID 缓冲区ID
	 * @return true 成功 false 失败
	 */
	private boolean GenChara(int bufferID) {
		int[] _ErrFlag = new int[10];
		int ret = CmdDetectFinger(_ErrFlag);
		if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) {
			// Features are generated only from a capture that returns 1 with device status 0.
			ret = CmdGetRedressImage(0, _ErrFlag);
			if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) {
				// Reuses ret, so the detect result no longer matters from here on.
				ret = CmdGenChar(bufferID, _ErrFlag);
				if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取指纹特征
	 * 
	 * @return 指纹特征，null为没读到指纹
	 */
	public byte[] GetChara() {
		int[] _ErrFlag = new int[10];
		// The template read back fills this 256-byte array, which is returned as it is.
		byte[] template = new byte[256];
		// Works through buffer A, so it replaces anything PutChara or MatchFingerprint left there.
		if (GenChara(CHAR_BUFFER_A)) {
			int ret = CmdGetChar_eAlg(CHAR_BUFFER_A, template, _ErrFlag);
			if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) {
				return template;
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 写入指纹特征到缓冲区
	 * @param bufferID 缓冲区ID
	 * @param character 指纹特征
	 * @return true 成功 false 失败
	 */
	private boolean PutChara(int bufferID, byte[] character) {
		int[] _ErrFlag = new int[10];
		// Uses the eAlg variant, the same as CmdGetChar_eAlg in GetChara, so templates from
		// GetChara load here unchanged.
		int ret = CmdPutChar_eAlg(bufferID, character, _ErrFlag);
		if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) {
			return true;
		}
		return false;
	}

	/**
	 * 清空所有指纹
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean EmptyAllChara() {
		int[] _ErrFlag = new int[10];
		int ret = CmdEmptyChar(_ErrFlag);
		if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) { // 1 为执行成功

			return true;
		}
		return false;
	}

	/**
	 * 删除指定地址的指纹
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean EmptyChara(int addressID) {
		int[] _ErrFlag = new int[10];
		// addressID is passed through unchecked, with the same test as EmptyAllChara.
		int ret = CmdDelChar(addressID, _ErrFlag);
		if (ret == 1 && _ErrFlag[0] == CMD_RT_OK) { // 1 为执行成功

			return true;
		}
		return false;
	}
	

    private final int  CMD_RT_OK = 0;
    /**
     * Written only by RegisterFingerprint and shared by all calls on this instance. Concurrent
     * registrations on one instance overwrite each other's address.
     */
    private int nextAddress = 0;
}
