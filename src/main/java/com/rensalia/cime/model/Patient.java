/*
 * Holds one patient's identity fields, which DbTools persists, along with appointment data, a
 * display mode and a free-form property map whose keys ignore case. Strings start as "" and
 * numbers as 0, so an unfilled Patient returns no null from those getters. The appointment list
 * and the four TreeMaps stay null until set. Appointment text is produced by DcTools.dateToString
 * from appmtDateTime and a format pattern.
 */
package com.rensalia.cime.model;

import android.annotation.SuppressLint;

import com.rensalia.util.DcTools;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Covers getNif, which upper-cases with the default locale.
 */
@SuppressLint("DefaultLocale")
public class Patient {
	public enum typeMode {EDITION, DOCTOR, NURSE};
	private String name = "", ssn = "", nif = "", photo = "", community = "", doctor = "", center = "", appmtDateId = "", appmtTimeId = "";
	/**
	 * Kept as a long; DbTools writes it to a TEXT column and parses the digits back.
	 */
	private long dob = 0;
	private long appmtDateTime = 0;
	/**
	 * Zero means the patient is not stored yet; DbTools relies on this to let the database assign
	 * the key.
	 */
	private int id = 0;
	private ArrayList<Patient> appts;
	private TreeMap<String, String> properties;
	/**
	 * Keyed by Long, so each TreeMap keeps its entries in ascending key order.
	 */
	private TreeMap<Long, String> appmtDates, appmtTimes, appmtDatesId, appmtTimesId;
	
	public final static String ANDALUCIA = "Andalucía";
	public final static String ARAGON = "Aragón";
	public final static String ASTURIAS = "Asturias";
	public final static String BALEARES = "Islas Baleares";
	public final static String CANARIAS = "Islas Canarias";
	public final static String CANTABRIA = "Cantabria";
	public final static String CASTILLALEON = "Castilla León";
	public final static String CASTILLALAMANCHA = "Castilla La Mancha";
	public final static String CATALUNA = "Cataluña";
	public final static String EXTREMADURA = "Extremadura";
	public final static String GALICIA = "Galicia";
	public final static String LARIOJA = "La Rioja";
	public final static String MADRID = "Madrid";
	public final static String MURCIA = "Murcia";
	public final static String NAVARRA = "Navarra";
	public final static String PAISVASCO = "País Vasco";
	public final static String VALENCIA = "Comunidad Valenciana";
	
	public static final String DATETIME_FORMAT = "E, dd/MM/yyyy kk:mm";
	public static final String DATE_FORMAT = "E, dd/MM/yyyy";
	public static final String TIME_FORMAT = "kk:mm";
	private typeMode mode;

	/**
	 * A new patient starts in DOCTOR mode with an empty property map; the other collections are
	 * not created here.
	 */
	public Patient(){
		properties = new TreeMap<String, String>();
		mode = typeMode.DOCTOR;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSsn() {
		return ssn;
	}
	public void setSsn(String ssn) {
		this.ssn = ssn;
	}
	public long getDob() {
		return dob;
	}
	public void setDob(long dob) {
		this.dob = dob;
	}
	public String getNif() {
		// The stored value stays as it was set, but callers, DbTools included, see and save the
		// upper-cased form.
		return nif.toUpperCase();
	}
	public void setNif(String nif) {
		this.nif = nif;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public long getAppmtDateTime() {
		return appmtDateTime;
	}

	public void setAppmtDateTime(long appmtDateTime) {
		this.appmtDateTime = appmtDateTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * These two use their own literal patterns rather than DATE_FORMAT and TIME_FORMAT.
	 */
	public String getAppmtDateStr(){
		return getAppmtDateTimeStr("dd/MM/yyyy");
	}
	
	public String getAppmtTimeStr(){
		return getAppmtDateTimeStr("HH:mm");
	}
	
	public String getAppmtDateTimeStr(){
		return getAppmtDateTimeStr(DATETIME_FORMAT);
	}
	
	public String getAppmtDateTimeStr(String format){
		return DcTools.dateToString(getAppmtDateTime(), format);
	}

	public String getDoctor() {
		return doctor;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public typeMode getMode() {
		return mode;
	}

	public void setMode(typeMode mode) {
		this.mode = mode;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}
	
	/**
	 * Keys are lower-cased with the default locale, so "Phone" and "PHONE" read the same entry; a
	 * missing key, a null value or a null name returns "".
	 */
	public String getProperty(String property){
		String ret;
		try{
			ret = properties.get(property.toLowerCase(Locale.getDefault()));
			if (ret == null) ret = "";
		} catch (Exception e){
			ret = "";
		}
		return ret;
	}
	
	/**
	 * A null name throws while lower-casing and the value is dropped; an existing key is
	 * overwritten.
	 */
	public void setProperty(String property, String value){
		try{
			this.properties.put(property.toLowerCase(Locale.getDefault()), value);
		} catch (Exception e){
		}
	}

	public TreeMap<Long, String> getAppmtDates() {
		return appmtDates;
	}

	public void setAppmtDates(TreeMap<Long, String> appmtDates) {
		this.appmtDates = appmtDates;
	}

	public TreeMap<Long, String> getAppmtTimes() {
		return appmtTimes;
	}

	public void setAppmtTimes(TreeMap<Long, String> appmtTimes) {
		this.appmtTimes = appmtTimes;
	}

	public TreeMap<Long, String> getAppmtDatesId() {
		return appmtDatesId;
	}

	public void setAppmtDatesId(TreeMap<Long, String> appmtDatesId) {
		this.appmtDatesId = appmtDatesId;
	}

	public String getAppmtDateId() {
		return appmtDateId;
	}

	public void setAppmtDateId(String appmtDateId) {
		this.appmtDateId = appmtDateId;
	}

	public String getAppmtTimeId() {
		return appmtTimeId;
	}

	public void setAppmtTimeId(String appmtTimeId) {
		this.appmtTimeId = appmtTimeId;
	}

	public TreeMap<Long, String> getAppmtTimesId() {
		return appmtTimesId;
	}

	public void setAppmtTimesId(TreeMap<Long, String> appmtTimesId) {
		this.appmtTimesId = appmtTimesId;
	}

	public ArrayList<Patient> getAppts() {
		return appts;
	}

	public void setAppts(ArrayList<Patient> appts) {
		this.appts = appts;
	}
}
