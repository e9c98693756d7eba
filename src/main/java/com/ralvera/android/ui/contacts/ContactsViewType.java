/*
 * Contact list modes, each mapped to an invitation method for tracking.
 */
package com.ralvera.android.ui.contacts;

import com.ralvera.android.app.tracking.Properties;

public enum ContactsViewType
{
    DEFAULT,
    WIPER_ONLY,
    INVITE_EMAIL,
    INVITE_SMS;

    public static Properties.InvitationMethod getInvitationMethod(ContactsViewType viewType)
    {
        // INVITE_EMAIL and INVITE_SMS map to their own methods; DEFAULT and WIPER_ONLY fall to
        // OTHER. A null argument throws NullPointerException.
        switch (viewType)
        {
            case INVITE_EMAIL:
            {
                return Properties.InvitationMethod.EMAIL;
            }
            case INVITE_SMS:
            {
                return Properties.InvitationMethod.SMS;
            }
            default:
            {
                return Properties.InvitationMethod.OTHER;
            }
        }
    }
}
