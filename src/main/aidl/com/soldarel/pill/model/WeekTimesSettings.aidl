package com.soldarel.pill.model;

parcelable WeekTimesSettings;
