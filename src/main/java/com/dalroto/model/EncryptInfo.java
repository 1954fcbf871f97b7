/*
 * Persists file paths for an encryption key, IV, salt and two further key records, one set per
 * row. findByindentifier looks a row up by the indentifier column, widening its int argument to
 * compare with the long field.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

/**
 * Entity object of an encryption info, which will be saved to local database.
 */
@Entity
public class EncryptInfo extends BSModel<EncryptInfo> {

    @PrimaryKey(autoIncrement = true)
    public long id;

    public long indentifier;

    public String enc_key_path;
    public String enc_IV_path;
    public String salt_path;
    public String enc_key_security_path;
    public String enc_key_fingerprint_path;


    public static EncryptInfo findByindentifier(int indentifier) {
        return EncryptInfo.find(EncryptInfo.class, C.eq("indentifier", indentifier));
    }

}
