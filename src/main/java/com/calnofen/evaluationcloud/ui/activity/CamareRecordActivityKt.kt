package com.calnofen.evaluationcloud.ui.activity
