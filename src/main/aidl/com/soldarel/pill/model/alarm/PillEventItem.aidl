package com.soldarel.pill.model.alarm;

parcelable PillEventItem;
