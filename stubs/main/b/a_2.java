// Stand-in for the support library's permission check (ContextCompat.checkSelfPermission):
// answered by the Context's own checkPermission for this process.
package b;

import android.content.Context;
import android.os.Process;

public class a_2 {

	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
