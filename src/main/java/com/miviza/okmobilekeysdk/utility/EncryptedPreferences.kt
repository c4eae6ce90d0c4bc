/*
 * Keeps string-convertible values in the app's private preferences as Base64 text of AES-GCM
 * ciphertext, while the key names stay readable. Writes go through the inner Editor, which
 * encrypts each value with a lazily loaded device key. Reads decrypt the stored text and then
 * parse it back to the requested type. The key comes from a second private file, where the first
 * use generates it and later uses read it back. String sets are refused on both the read side and
 * the write side.
 */
package com.miviza.okmobilekeysdk.utility

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's private preferences with every value stored encrypted (AES-GCM, a fresh IV each time)
 * and read back decrypted. The key is made once and kept on the device in a second private file.
 * Without a context it holds nothing.
 */
class EncryptedPreferences(context: Context?) : SharedPreferences {

    /**
     * Null when no context is given; every read then returns its default and every edit does
     * nothing.
     */
    private val prefs = context?.getSharedPreferences("ok_mobile_key_prefs", Context.MODE_PRIVATE)
    /**
     * Touched only by encrypt and decrypt, and never reached without a context. Decrypt returns
     * before it, and the null editor's safe call skips encrypt, so context!! cannot throw here.
     */
    private val key: SecretKey by lazy { deviceKey(context!!) }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Stored layout is the 12-byte IV the cipher generated, then the ciphertext with its
        // 16-byte tag. For "101" that is 12 + 3 + 16 = 31 bytes, which becomes 44 Base64
        // characters.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(key: String?): String? {
        val bytes = Base64.decode(prefs?.getString(key, null) ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Takes the IV from the first IV_SIZE bytes and decrypts the rest. The 128-bit tag length
        // must match what encrypt produced, and doFinal throws if the data or the key no longer
        // match.
        cipher.init(Cipher.DECRYPT_MODE, this.key, GCMParameterSpec(128, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    /**
     * Every entry comes back as decrypted text, whatever typed put stored it.
     */
    override fun getAll(): MutableMap<String, *> = (prefs?.all?.keys ?: emptySet()).associateWith { decrypt(it) }.toMutableMap()
    override fun getString(key: String?, defValue: String?): String? = decrypt(key) ?: defValue
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        throw UnsupportedOperationException("string sets are not stored encrypted")
    /**
     * Numbers and booleans are stored as their toString text, so each typed getter parses the
     * decrypted string. getBoolean gives false for any text other than "true".
     */
    override fun getInt(key: String?, defValue: Int): Int = decrypt(key)?.toInt() ?: defValue
    override fun getLong(key: String?, defValue: Long): Long = decrypt(key)?.toLong() ?: defValue
    override fun getFloat(key: String?, defValue: Float): Float = decrypt(key)?.toFloat() ?: defValue
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = decrypt(key)?.toBoolean() ?: defValue
    /**
     * Checks the raw file only, so it does not decrypt anything.
     */
    override fun contains(key: String?): Boolean = prefs?.contains(key) == true
    override fun edit(): SharedPreferences.Editor = Editor(prefs?.edit())
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs?.registerOnSharedPreferenceChangeListener(listener)
    }
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs?.unregisterOnSharedPreferenceChangeListener(listener)
    }

    private inner class Editor(private val editor: SharedPreferences.Editor?) : SharedPreferences.Editor {
        /**
         * Every typed put lands here and stores the value's text encrypted under the plain key. A
         * null value removes the key instead.
         */
        private fun put(key: String?, value: Any?) = apply {
            if (value == null) editor?.remove(key) else editor?.putString(key, encrypt(value.toString()))
        }

        override fun putString(key: String?, value: String?) = put(key, value)
        override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor =
            throw UnsupportedOperationException("string sets are not stored encrypted")
        override fun putInt(key: String?, value: Int) = put(key, value)
        override fun putLong(key: String?, value: Long) = put(key, value)
        override fun putFloat(key: String?, value: Float) = put(key, value)
        override fun putBoolean(key: String?, value: Boolean) = put(key, value)
        override fun remove(key: String?) = apply { editor?.remove(key) }
        override fun clear() = apply { editor?.clear() }
        /**
         * Without a context there is no editor, so commit reports false.
         */
        override fun commit(): Boolean = editor?.commit() == true
        override fun apply() {
            editor?.apply()
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12

        /**
         * The first call generates a 256-bit AES key and saves it. Later calls, including calls in
         * a new process, rebuild the same key from the saved bytes. If that file is lost, a new
         * key is made and earlier values fail to decrypt.
         */
        fun deviceKey(context: Context): SecretKey {
            val store = context.getSharedPreferences("ok_mobile_key_store", Context.MODE_PRIVATE)
            val saved = store.getString("key", null)
            if (saved != null) return SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES")
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            // commit rather than apply, so the key is on disk before any value encrypted with it
            // is stored.
            store.edit().putString("key", Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
            return key
        }
    }
}
