/*
 * Runs on its own thread to fetch department presence for an app id over HTTP GET, then merges
 * each returned department's status and queue sizes into the department list cached as JSON under
 * the "android_channel" preference. After a 200 response it rewrites that cache with an
 * "embedstatus" flag, refreshes the launcher, broadcasts an "appstatus" local intent and, unless
 * notification is switched off, posts the operator online state to the main handler. Any other
 * response code leaves the cache alone. With either outcome, an optional listener receives
 * summaries built from DepartmentUtil.getDepartments(). Exceptions are logged and end the run.
 */
package app.visitor;

import common.StringUtils;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.launcher.LauncherUtil;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.DepartmentSummary;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.VisitorState;
import com.zoho.livechat.android.utils.DepartmentUtil;

import json.JsonUtils;

import core.FontProvider;
import common.TimeUtils;

import server.ServerUrls;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class DepartmentPresenceFetcher extends Thread {

    /**
     * When null, no summaries are built and DEPARTMENT_API_TIME is not written in either branch.
     */
    private DepartmentListener listener = null;
    /**
     * Read inside run, so setNotifyEnabled only has an effect when called before start.
     */
    private boolean notifyEnabled = true;

    private String appId;

    public DepartmentPresenceFetcher(String appId) {
        super();
        this.appId = appId;
    }

    public DepartmentPresenceFetcher(String appId, DepartmentListener listener) {
        super();
        this.appId = appId;
        this.listener = listener;
    }

    // Fires the operator status event only when the status differs from the last known one
    private static void notifyOperatorStatus(boolean isOnline) {
        try {
            // getOperatorOnline yields a Boolean, and the null check both avoids unboxing null and
            // treats an unknown previous state as a change, so the first result always fires; e.g.
            // stored true and isOnline false fires OPERATOR_OFFLINE and stores false, and a second
            // false fires nothing.
            if (VisitorState.getOperatorOnline() == null || isOnline != VisitorState.getOperatorOnline()) {
                LiveChatUtil.triggerSalesIQListener(isOnline ? "OPERATOR_ONLINE" : "OPERATOR_OFFLINE", null, null);
                VisitorState.setOperatorOnline(isOnline);
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    @Override
    public void run() {
        try {
            String urlstr = ServerUrls.getBaseUrl()+String.format("/visitor/v2/%1$s/apps/%2$s/presence", LiveChatUtil.getScreenName(), appId);
            HttpURLConnection connection = (HttpURLConnection) new URL(urlstr).openConnection();
            connection = LiveChatUtil.getCommonHeaders(connection);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            int responsecode = connection.getResponseCode();
            if(responsecode == 200)
            {
				// Empty defaults let the merge loop and the write-back run when no cached channel
				// settings exist; with no cached departments nothing from the response is merged.
				Hashtable chlData = new Hashtable();
                SharedPreferences prefs = FontProvider.getPreferences();
				ArrayList deptsList = new ArrayList();
				if (prefs != null) {
					String settings = prefs.getString("android_channel", null);
					if (settings != null) {
						chlData = (Hashtable) JsonUtils.parse(settings);
						if (chlData != null) {
							deptsList = (ArrayList) chlData.get("departments");
							if (deptsList == null) deptsList = new ArrayList();
						}
					}
				}

                Hashtable response = (Hashtable) JsonUtils.parse(StringUtils.readStream(connection.getInputStream()));
                // Becomes true if any department's status equals "available" ignoring case; e.g.
                // statuses "busy" and "Available" give true, and no departments gives false.
                boolean isOperatorOnline = false;
                if (response != null && response.containsKey("data")) {
                    Hashtable data = (Hashtable) response.get("data");
                    if(data.containsKey("departments")) {
                        ArrayList deptlist = (ArrayList) data.get("departments");
                        if(deptlist!=null) {
                            for (int i = 0; i < deptlist.size(); i++) {
                                Hashtable dept = (Hashtable) deptlist.get(i);
                                // A department without a "status" key is skipped entirely, so its
                                // queue sizes are never copied.
                                int qsize = LiveChatUtil.getInteger(dept.get("current_queue_size"));
                                int queueSize = LiveChatUtil.getInteger(dept.get("queue_size"));
                                if (dept.containsKey("status")) {
                                    String status = LiveChatUtil.getString(dept.get("status"));
                                    if (status.equalsIgnoreCase("available")) {
                                        isOperatorOnline = true;
                                    }
									// Copy the fresh presence into the matching cached department
									String id = LiveChatUtil.getString(dept.get("id"));
									// Linear search with case-insensitive id matching; only the
									// first matching cached department is updated, and response
									// departments missing from the cache are not added.
									for (int x = 0; x < deptsList.size(); x++) {
										Hashtable department = (Hashtable) deptsList.get(x);
										String deptid = LiveChatUtil.getString(department.get("id"));
										if (id.equalsIgnoreCase(deptid)) {
											department.put("status", status);
											department.put("current_queue_size", qsize);
											department.put("queue_size", queueSize);
											deptsList.set(x, department);
											break;
										}
									}
                                }
                            }
                        }
                    }
                }
				// Puts the merged list back so the serialized channel JSON carries the new
				// presence values.
				chlData.put("departments", deptsList);
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("embedstatus", isOperatorOnline);
					editor.putString("android_channel", JsonUtils.toJson(chlData));
					// commit writes synchronously, so the stored values are in place before
					// LauncherUtil.refresh and the broadcast below run.
					editor.commit();
					LauncherUtil.refresh();
				}

				if (listener != null) {
					ArrayList<DepartmentSummary> deptLst = new ArrayList<DepartmentSummary>();
					ArrayList<Department> list = DepartmentUtil.getDepartments();
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							Department item = list.get(i);
							deptLst.add(new DepartmentSummary(item.getId(), item.getName(), item.isAvailable()));
						}
					}
					if (prefs != null) {
						SharedPreferences.Editor editor = prefs.edit();
						// Records when the listener was last given departments; apply writes
						// asynchronously.
						editor.putLong("DEPARTMENT_API_TIME", TimeUtils.getCurrentTime());
						editor.apply();
					}
					listener.onSuccess(deptLst);
				}
				// Receivers registered for "receivelivechat" get the "appstatus" message after the
				// cache update.
				Intent _intent = new Intent("receivelivechat");
				_intent.putExtra("message", "appstatus");
				LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(_intent);

				try {
					if (notifyEnabled) {
						// Copied into an effectively final local so the lambda can capture it.
						final boolean operatorOnline = isOperatorOnline;
						// Posting makes notifyOperatorStatus and its VisitorState update run on
						// the main thread.
						ZohoLiveChat.getApplicationManager().getMainHandler().post(() -> notifyOperatorStatus(operatorOnline));
					}
				} catch (Exception e) {
					LiveChatUtil.log(e);
				}
			} else {
				// On a non-200 response the listener still gets onSuccess with the current
				// departments and the timestamp is still written, while the cache and operator
				// state stay unchanged.
				if (listener != null) {
					ArrayList<DepartmentSummary> deptLst = new ArrayList<DepartmentSummary>();
					ArrayList<Department> list = DepartmentUtil.getDepartments();
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							Department item = list.get(i);
							deptLst.add(new DepartmentSummary(item.getId(), item.getName(), item.isAvailable()));
						}
					}
					SharedPreferences prefs = FontProvider.getPreferences();
					if (prefs != null) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("DEPARTMENT_API_TIME", TimeUtils.getCurrentTime());
						editor.apply();
					}
					listener.onSuccess(deptLst);
				}
			}
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }
}
