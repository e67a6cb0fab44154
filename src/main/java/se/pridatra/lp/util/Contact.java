package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class Contact {
	public String name = null;
	public String phone = null;
	public String email = null;
	public int kind = 0;
	public String street = null;
	public String city = null;
	public String postcode = null;
	public String country = null;
	public String website = null;

	public Contact(DataInputStream in, StringIo io) throws IOException {
		kind = in.readByte();
		name = io.readByteString(in);
		phone = io.readShortString(in);
		email = io.readShortString(in);
		street = io.readShortString(in);
		city = io.readShortString(in);
		postcode = io.readShortString(in);
		country = io.readShortString(in);
		website = io.readShortString(in);
		ServerRequest.bytesRead++;
	}
	
	public Contact(int kind, String name, String phone, String email,
			String street, String city, String postcode, String country, String website) {
		this.kind = kind;
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.street = street;
		this.city = city;
		this.postcode = postcode;
		this.country = country;
		this.website = website;
	}
	
	public String toString() {
		return name;
	}
}
