package com.alvara.util
