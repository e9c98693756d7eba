/*
 * Copies the email and phone of the observed account and passes changes on to its own observers.
 * handleUpdate compares each field null-safely and sends one notification only when at least one
 * of them changed, so repeated identical account updates produce no notification.
 */
package com.ralvera.client.addressbook;

import com.ralvera.client.account.MyAccount;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.ObjectUtils;

public class UserContactData implements Observable<UserContactData>, Observer<MyAccount>
{
	private String email;
	private String phone;
	
	private final ObservableSupport<UserContactData> observableSupport = new ObservableSupport<>(this);
	
	@Override
	public void handleUpdate(MyAccount updatedObject)
	{
		// Both fields start null, so the first update with a non-null email or phone notifies,
		// while one that brings only nulls does not.
		boolean updated = false;
		
		String newEmail = updatedObject.getEmail();
		if(ObjectUtils.notEqual(email, newEmail))
		{
			email = newEmail;
			updated = true;
		}
		
		String newPhone = updatedObject.getPhone();
		if(ObjectUtils.notEqual(phone, newPhone))
		{
			phone = newPhone;
			updated = true;
		}
		
		if(updated)
			notifyObservers();
	}
	
	@Override
	public void addObserver(Observer<? super UserContactData> observer)
	{
		observableSupport.addObserver(observer);
	}


	@Override
	public void removeObserver(Observer<? super UserContactData> observer)
	{
		observableSupport.removeObserver(observer);
	}
	
	@Override
	public void removeObservers()
	{
		observableSupport.removeObservers();
	}
	
	@Override
	public int observersCount()
	{
		return observableSupport.observersCount();
	}

	public String getEmail()
	{
		return email;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	@Override
	public void notifyObservers()
	{
		observableSupport.notifyObservers();
	}

}
