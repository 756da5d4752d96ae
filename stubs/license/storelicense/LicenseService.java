// Stand-in for the store's licence service (Google Play licensing), which no registry serves.
// It always refuses: no key, setting or call makes it grant a licence.
package storelicense;

public class LicenseService {

	// Answers whether the named package holds a licence. Always false.
	public boolean checkAccess(String packageName) {
		return false;
	}
}
