<h2>Reagent aggregation</h2><form action="reagentAggregation.do" method="post">
From <input name="year" size="4">/<input name="month" size="2">/<input name="date" size="2">
to <input name="year_to" size="4">/<input name="month_to" size="2">/<input name="date_to" size="2"><br>
User <input name="user"> Status <input name="status"> Type <input name="type"> (empty: all)
<input type="submit" name="action" value="集計"></form><p><a href="menu.jsp">Menu</a></p>
