package com.ralvera.android.app.wipermedia.youtube;

import com.ralvera.android.utils.SearchSuggestions;
import com.ralvera.youtube.YoutubeClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class YoutubeSuggestions implements SearchSuggestions {
	private static final Logger log = LoggerFactory.getLogger(YoutubeSuggestions.class);

	private final YoutubeClient youtubeClient;

	@Override
	public List<String> requestSuggestions(String request) {
		try {
			return youtubeClient.getSearchSuggestions(request).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			log.debug("Suggestion request failure {}", e);
			return Collections.emptyList();
		}
	}

	public YoutubeSuggestions(YoutubeClient youtubeClient) {
		this.youtubeClient = youtubeClient;
	}

}
