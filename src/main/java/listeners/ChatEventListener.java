package listeners;

import com.zoho.livechat.android.models.Department;

/**
 * Hears how the visitor's answers to the chat form are taken up.
 */
public interface ChatEventListener {
    /** The form is complete; the chat can start. */
    void onFormContextCompleted(String chatId);

    /** The chat got its department. */
    void onDepartmentSelected(Department department, String chatId);
}
