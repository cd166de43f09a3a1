/*
 * Reads a license file and returns its terms as a License. The file holds a length-prefixed data
 * block followed by a length-prefixed MD5 digest of that block, which must match before anything
 * is decoded. The block itself holds a length-prefixed X.509 RSA public key and a length-prefixed
 * encrypted payload. The payload, once decrypted with that key, holds a length-prefixed UTF-8
 * owner name, then creation and expiry times as epoch milliseconds and an int connection limit.
 * Every length prefix is a big-endian int written by DataOutputStream conventions.
 */
package com.mivolix.cap.runtime.license;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

public class LicenseChecker {
	
	
	/**
	 * 获取公钥时的算法
	 */
	public final static String KEY_ALGORITHM = "RSA";

	private String path;

	public LicenseChecker ( String path ){
		this.path = path;
	}

	public License check() throws IOException{
		File file = new File(path);
		if(!file.exists() || !file.canRead()){
			throw  new LicenseException("License file not exists or can't read");
		}
		InputStream in = new FileInputStream(file);
		try {
			DataInputStream inputStream = new DataInputStream(in);
			int len = inputStream.readInt();
			byte[] licenseData = new byte[len];
	
			// A single read must fill the whole array; any shortfall is treated as a malformed
			// file.
			if (len != inputStream.read(licenseData)) {
				throw new LicenseException("License file format error!");
			}
	
			len = inputStream.readInt();
	
			byte[] md5 = new byte[len];
			if (len != inputStream.read(md5)) {
				throw new LicenseException("License file format error!");
			}
	
			// The digest only guards against damaged data, since it is computed over the same
			// block the file supplies.
			if (!Arrays.equals(md5(licenseData), md5)) {
				throw new LicenseException("License data error!");
			}
	
			// / begin decrypt data
			ByteArrayInputStream bin = new ByteArrayInputStream(licenseData);
			inputStream = new DataInputStream(bin);
			// read public key
			len = inputStream.readInt();
			byte[] publicKey = new byte[len];
			if (len != inputStream.read(publicKey)) {
				throw new LicenseException("License file format error");
			}
	
			len = inputStream.readInt();
			byte[] encryptData = new byte[len];
			if (len != inputStream.read(encryptData)) {
				throw new LicenseException("License file format error");
			}
	
			// The key used to decrypt is the one embedded in the license data itself.
			byte[] decrypt = decryptByPublicKey(encryptData, publicKey);
			bin = new ByteArrayInputStream(decrypt);
			inputStream = new DataInputStream(bin);
			len = inputStream.readInt();
			byte[] licenseTo = new byte[len];
			if (len != inputStream.read(licenseTo)) {
				throw new LicenseException("License file content error");
			}
	
			String licenseToName = new String(licenseTo, "utf-8");
			long createTime = inputStream.readLong();
			long expire = inputStream.readLong();
			int connectLimit = inputStream.readInt();
	
			License license = new License();
			// Stored times are epoch milliseconds, so each becomes a Date directly.
			license.setExpire(new Date(expire));
			license.setConnectLimit(connectLimit);
			license.setCreateDate(new Date(createTime));
			license.setLicenseTo(licenseToName);
	
			return license;
		} catch (Exception e){
			throw  new LicenseException("License data format error!");
		} finally {
			in.close();
		}
	}

	/**
	 * Decodes the X.509 key bytes into an RSA public key and decrypts the data with the provider's
	 * default RSA transformation; any key or padding failure propagates as an exception.
	 */
	static public byte[] decryptByPublicKey(byte[] data, byte[] key) throws Exception {

		// 取公钥
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

		// 对数据解密
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, publicKey);

		return cipher.doFinal(data);
	}

	private static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(bytes);
		return digest.digest();
	}

	/**
	 * Command-line entry that checks a fixed path and prints the resulting License.
	 */
	public static void main(String[] args) throws Exception{
		LicenseChecker checker = new LicenseChecker("d:/tmp/demo.license");
		License license = checker.check();
		System.out.println(license);
	}
}
