/*
 * Checks outbound URLs against an allow-list that is built once when the class loads. The list
 * holds exact hosts taken from each region's accounts domain and domain families derived from each
 * region's API endpoint host. Entries from the qntrl.proxy.allowed.hosts property are added to
 * either set. validate accepts only an https URL without userinfo whose normalised host is an
 * exact host, or equals or ends with a family. Any failed check logs a warning and throws
 * DestinationNotAllowedException.
 */
package com.calvodex.pam360.integration.pta.utils;

import com.calvodex.pam360.integration.pta.Region;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class QntrlDestinationValidator {

	private static final Logger LOGGER = Logger.getLogger(QntrlDestinationValidator.class.getName());

	public static final String LOG_TAG = "[QNTRL-SSRF-GUARD]";

	public static final String EXTRA_HOSTS_PROPERTY = "qntrl.proxy.allowed.hosts";

	private static final int MAX_LOGGED_URL_LENGTH = 2000;

	private static final Set<String> EXACT_HOSTS;
	private static final Set<String> DOMAIN_FAMILIES;

	static {
		Set<String> exactHosts = new LinkedHashSet<>();
		Set<String> domainFamilies = new LinkedHashSet<>();

		for (Region region : Region.values()) {
			String accountsHost = hostOf(region.getAccountsDomain());
			if (accountsHost != null) {
				exactHosts.add(accountsHost);
			}
			String apiHost = hostOf(region.getApiEndPointDomain());
			if (apiHost != null) {
				domainFamilies.add(registrableDomainOf(apiHost));
			}
		}
		addConfiguredEntries(exactHosts, domainFamilies);

		// The sets are frozen after the configured entries are merged, so property changes take
		// effect only when the class loads again.
		EXACT_HOSTS = Collections.unmodifiableSet(exactHosts);
		DOMAIN_FAMILIES = Collections.unmodifiableSet(domainFamilies);
		LOGGER.log(Level.INFO, "{0} outbound destination allow-list active. exactHosts={1} domainFamilies={2}",
				new Object[] { LOG_TAG, EXACT_HOSTS, DOMAIN_FAMILIES });
	}

	private QntrlDestinationValidator() {
	}

	public static final class DestinationNotAllowedException extends Exception {
		private static final long serialVersionUID = 1L;

		public DestinationNotAllowedException(String message) {
			super(message);
		}
	}

	/**
	 * Each reject call throws, so the first failing check ends validation and the return
	 * statements after reject are never executed.
	 */
	public static void validate(String rawUrl, String context) throws DestinationNotAllowedException {
		if (rawUrl == null || rawUrl.trim().isEmpty()) {
			reject(rawUrl, null, "_url is missing or empty", context);
			return;
		}

		URI uri;
		try {
			uri = new URI(rawUrl.trim());
		} catch (URISyntaxException e) {
			reject(rawUrl, null, "URL could not be parsed: " + e.getMessage(), context);
			return;
		}

		String scheme = uri.getScheme();
		if (scheme == null || !"https".equalsIgnoreCase(scheme)) {
			reject(rawUrl, null, "scheme is not https", context);
		}

		if (uri.getUserInfo() != null) {
			reject(rawUrl, null, "URL carries userinfo (user@host)", context);
		}

		// The host is normalised the same way as the allow-list entries, so "API.Example.COM."
		// becomes "api.example.com" and case or trailing dots do not affect the match.
		String host = normaliseHost(uri.getHost());
		if (host == null) {
			reject(rawUrl, null, "URL has no parseable host", context);
		}

		if (!isAllowedHost(host)) {
			reject(rawUrl, host, "host is not a permitted Zoho/Qntrl destination", context);
		}

		LOGGER.log(Level.FINE, "{0} allowed host={1} url={2} {3}",
				new Object[] { LOG_TAG, host, truncate(rawUrl), context });
	}

	private static String normaliseHost(String host) {
		if (host == null) {
			return null;
		}
		// All trailing dots are removed, and a host made only of dots becomes null.
		String h = host.trim().toLowerCase(Locale.ROOT);
		while (h.endsWith(".")) {
			h = h.substring(0, h.length() - 1);
		}
		return h.isEmpty() ? null : h;
	}

	private static boolean isAllowedHost(String host) {
		if (EXACT_HOSTS.contains(host)) {
			return true;
		}
		for (String family : DOMAIN_FAMILIES) {
			// The dot in the suffix test keeps badexample.com from matching the family
			// example.com.
			if (host.equals(family) || host.endsWith("." + family)) {
				return true;
			}
		}
		return false;
	}

	private static String hostOf(String url) {
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		try {
			return normaliseHost(new URI(url.trim()).getHost());
		} catch (URISyntaxException e) {
			LOGGER.log(Level.WARNING, "{0} could not derive a host from the configured domain [{1}]: {2}",
					new Object[] { LOG_TAG, url, e.getMessage() });
			return null;
		}
	}

	private static String registrableDomainOf(String apiHost) {
		int firstDot = apiHost.indexOf('.');
		if (firstDot < 0 || firstDot == apiHost.length() - 1) {
			return apiHost;
		}
		String remainder = apiHost.substring(firstDot + 1);

		return remainder.indexOf('.') > 0 ? remainder : apiHost;
	}

	private static void reject(String rawUrl, String host, String reason, String context)
			throws DestinationNotAllowedException {
		LOGGER.log(Level.WARNING,
				"{0} BLOCKED outbound request. reason=[{1}] host=[{2}] url=[{3}] {4}. "
						+ "If this destination is legitimate, add it to the {5} system property and "
						+ "restart PAM360 (comma separated; prefix an entry with '.' to allow a domain "
						+ "and its subdomains).",
				new Object[] { LOG_TAG, reason, host == null ? "-" : host, truncate(rawUrl), context,
						EXTRA_HOSTS_PROPERTY });
		throw new DestinationNotAllowedException("Destination not permitted: " + reason);
	}

	/**
	 * Caps logged URLs at 2000 characters plus a marker, so an oversized URL cannot flood the log.
	 */
	private static String truncate(String s) {
		if (s == null) {
			return "-";
		}
		return s.length() <= MAX_LOGGED_URL_LENGTH ? s
				: s.substring(0, MAX_LOGGED_URL_LENGTH) + "...(truncated)";
	}

	/**
	 * The platform property store is tried first, and JVM system properties are used only if it
	 * throws or gives a blank value; entries are separated by commas.
	 */
	private static void addConfiguredEntries(Set<String> exactHosts, Set<String> domainFamilies) {
		String configured = null;
		try {
			configured = PasstrixliteUtil.getSystemProperty(EXTRA_HOSTS_PROPERTY);
		} catch (Exception e) {
			LOGGER.log(Level.FINEST, "{0} extra destinations unavailable from PasstrixliteUtil: {1}",
					new Object[] { LOG_TAG, e.getMessage() });
		}
		if (configured == null || configured.trim().isEmpty()) {
			configured = System.getProperty(EXTRA_HOSTS_PROPERTY);
		}
		if (configured == null || configured.trim().isEmpty()) {
			return;
		}
		for (String raw : configured.split(",")) {
			String entry = normaliseHost(raw);
			if (entry == null) {
				continue;
			}
			// Both *.example.com and .example.com add the family example.com, while a bare entry
			// is an exact host only; a lone "." normalises to null and is skipped.
			if (entry.startsWith("*.")) {
				entry = entry.substring(2);
			} else if (entry.startsWith(".")) {
				entry = entry.substring(1);
			} else {
				exactHosts.add(entry);
				LOGGER.log(Level.INFO, "{0} configured extra destination (exact host): {1}",
						new Object[] { LOG_TAG, entry });
				continue;
			}
			if (!entry.isEmpty()) {
				domainFamilies.add(entry);
				LOGGER.log(Level.INFO, "{0} configured extra destination (domain and subdomains): {1}",
						new Object[] { LOG_TAG, entry });
			}
		}
	}
}
